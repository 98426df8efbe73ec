/*
 * Builds LumiViewModel instances from four providers: FamilyRepository, ModelFiles,
 * LocalTextEngine and Context. get pulls one value from each provider in that order and passes
 * them to newInstance, which calls the constructor directly. The constructor is private, so create
 * is the only way to obtain a factory.
 */
package ru.drabevan.app;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.drabevan.ai.LocalTextEngine;
import ru.drabevan.ai.ModelFiles;
import ru.drabevan.data.FamilyRepository;

public final class LumiViewModel_Factory implements Factory<LumiViewModel> {
  private final Provider<FamilyRepository> familyProvider;

  private final Provider<ModelFiles> modelsProvider;

  private final Provider<LocalTextEngine> textProvider;

  private final Provider<Context> contextProvider;

  private LumiViewModel_Factory(Provider<FamilyRepository> familyProvider,
      Provider<ModelFiles> modelsProvider, Provider<LocalTextEngine> textProvider,
      Provider<Context> contextProvider) {
    this.familyProvider = familyProvider;
    this.modelsProvider = modelsProvider;
    this.textProvider = textProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LumiViewModel get() {
    // Each call fetches values from the providers and builds a new view model, and this factory
    // caches nothing itself.
    return newInstance(familyProvider.get(), modelsProvider.get(), textProvider.get(), contextProvider.get());
  }

  public static LumiViewModel_Factory create(Provider<FamilyRepository> familyProvider,
      Provider<ModelFiles> modelsProvider, Provider<LocalTextEngine> textProvider,
      Provider<Context> contextProvider) {
    return new LumiViewModel_Factory(familyProvider, modelsProvider, textProvider, contextProvider);
  }

  /**
   * Static, so the same construction is available without a factory instance or providers.
   */
  public static LumiViewModel newInstance(FamilyRepository family, ModelFiles models,
      LocalTextEngine text, Context context) {
    return new LumiViewModel(family, models, text, context);
  }
}
