/*
 * Factory for KeyModule's provide binding. It always returns true and, since it needs no inputs,
 * one instance is shared.
 */
package ru.drabevan.app;

import dagger.internal.Factory;

public final class LumiViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LumiViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LumiViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates the shared instance only when create first reads it.
   */
  private static final class InstanceHolder {
    static final LumiViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LumiViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
