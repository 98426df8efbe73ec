/*
 * Dagger module whose only job is including AppModule's bindings.
 */
package ru.drabevan.app;

@dagger.Module(
    includes = AppModule.class
)
public final class HiltWrapper_AppModule {
}
