/*
 * Declares the LumiApplication injection method, which SingletonC implements.
 */
package ru.drabevan.app;

public interface LumiApplication_GeneratedInjector {
  void injectLumiApplication(LumiApplication lumiApplication);
}
