/*
 * Builds SleepTimerManager objects for Dagger, taking the Context from its provider on each get
 * call. A new manager is returned every time.
 */
package ru.minevo.playback;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SleepTimerManager_Factory implements Factory<SleepTimerManager> {
  private final Provider<Context> contextProvider;

  private SleepTimerManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SleepTimerManager get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Returns a new factory per call; the provider is stored unread until get.
   */
  public static SleepTimerManager_Factory create(Provider<Context> contextProvider) {
    return new SleepTimerManager_Factory(contextProvider);
  }

  public static SleepTimerManager newInstance(Context context) {
    return new SleepTimerManager(context);
  }
}
