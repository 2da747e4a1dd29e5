package ru.minevo;

import android.app.Application;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * The base class Hilt generates for {@link MinevoApp}, written by hand: it owns the singleton component, created on
 * first use from this application.
 */
public abstract class Hilt_MinevoApp extends Application implements GeneratedComponentManagerHolder {
  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(() -> new DaggerMinevoApp_HiltComponents_SingletonC(Hilt_MinevoApp.this));

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }
}
