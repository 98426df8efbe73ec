/*
 * Supplies LocalTextEngine from AppModule's no-argument text method, so the factory needs no
 * providers and one instance is shared.
 */
package ru.drabevan.app;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.drabevan.ai.LocalTextEngine;

public final class AppModule_TextFactory implements Factory<LocalTextEngine> {
  @Override
  public LocalTextEngine get() {
    return text();
  }

  public static AppModule_TextFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocalTextEngine text() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.text());
  }

  /**
   * The holder class defers creating the shared factory until create first reads INSTANCE.
   */
  private static final class InstanceHolder {
    static final AppModule_TextFactory INSTANCE = new AppModule_TextFactory();
  }
}
