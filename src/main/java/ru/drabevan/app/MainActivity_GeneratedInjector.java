/*
 * Declares the MainActivity injection method; ActivityC implements this interface.
 */
package ru.drabevan.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
