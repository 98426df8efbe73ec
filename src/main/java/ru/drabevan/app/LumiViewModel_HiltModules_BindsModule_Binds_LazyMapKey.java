/*
 * Holds the class-name string used as the lazy map key for LumiViewModel.
 */
package ru.drabevan.app;

public final class LumiViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.drabevan.app.LumiViewModel";

  static LumiViewModel keepFieldType;
}
