package ru.minevo.playback;

import androidx.lifecycle.LifecycleService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * The base class Hilt generates for {@link MinevoService}, written by hand: the service's fields are injected
 * from its service component in {@link #onCreate}.
 */
public abstract class Hilt_MinevoService extends LifecycleService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  @Override
  public void onCreate() {
    ((MinevoService_GeneratedInjector) generatedComponent()).injectMinevoService((MinevoService) this);
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (this) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }
}
