/*
 * Holds two Dagger modules that register LumiViewModel in Hilt's view-model maps, keyed lazily by
 * class name.
 */
package ru.drabevan.app;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LumiViewModel_HiltModules {
  private LumiViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts LumiViewModel into the ViewModel map; ViewModelC installs this module.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LumiViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LumiViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds LumiViewModel's key to the key-set map; ActivityRetainedC installs this module.
     */
    @Provides
    @IntoMap
    @LazyClassKey(LumiViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
