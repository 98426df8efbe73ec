/*
 * Supplies a FamilyRepository to Dagger: each get pulls a Context from the stored provider and
 * passes it to AppModule's family method. A null result is rejected rather than returned.
 */
package ru.drabevan.app;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.drabevan.data.FamilyRepository;

public final class AppModule_FamilyFactory implements Factory<FamilyRepository> {
  private final Provider<Context> contextProvider;

  private AppModule_FamilyFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FamilyRepository get() {
    return family(contextProvider.get());
  }

  public static AppModule_FamilyFactory create(Provider<Context> contextProvider) {
    return new AppModule_FamilyFactory(contextProvider);
  }

  /**
   * Static path that callers can use with a Context they already hold. checkNotNullFromProvides
   * throws if AppModule returns null.
   */
  public static FamilyRepository family(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.family(context));
  }
}
