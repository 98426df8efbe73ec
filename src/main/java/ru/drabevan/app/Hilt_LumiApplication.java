/*
 * Builds the app-wide SingletonC component on demand through ApplicationComponentManager and
 * injects LumiApplication's members once, at the start of onCreate. The component's supplier
 * passes this application to ApplicationContextModule, so bindings that need the application
 * Context receive this instance.
 */
package ru.drabevan.app;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base class Hilt generates for {@code @HiltAndroidApp(Application.class)}: it owns the
 * SingletonC component and injects LumiApplication before its onCreate runs.
 */
public abstract class Hilt_LumiApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before injecting, so a second call from onCreate or from a subclass does nothing.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // The manager calls this supplier when it builds the component, instead of the component
      // being built at construction.
      return DaggerLumiApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_LumiApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so members are set before Application's own onCreate
    // and any subclass code after the super call.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((LumiApplication_GeneratedInjector) generatedComponent()).injectLumiApplication(UnsafeCasts.<LumiApplication>unsafeCast(this));
    }
  }
}
