/*
 * Holds the same LumiViewModel class-name key, here for the KeyModule provide binding.
 */
package ru.drabevan.app;

public final class LumiViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.drabevan.app.LumiViewModel";

  static LumiViewModel keepFieldType;
}
