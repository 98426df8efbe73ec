/*
 * Builds ModelFiles for Dagger: each get fetches a Context from the stored provider and hands it
 * to AppModule's models method.
 */
package ru.drabevan.app;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.drabevan.ai.ModelFiles;

public final class AppModule_ModelsFactory implements Factory<ModelFiles> {
  private final Provider<Context> contextProvider;

  private AppModule_ModelsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ModelFiles get() {
    return models(contextProvider.get());
  }

  public static AppModule_ModelsFactory create(Provider<Context> contextProvider) {
    return new AppModule_ModelsFactory(contextProvider);
  }

  /**
   * Can be called directly with a Context. If AppModule returns null, checkNotNullFromProvides
   * throws instead of passing the null on.
   */
  public static ModelFiles models(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.models(context));
  }
}
