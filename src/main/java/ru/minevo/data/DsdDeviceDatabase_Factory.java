/*
 * Creates a DsdDeviceDatabase from a Context that is obtained lazily through the stored provider.
 */
package ru.minevo.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DsdDeviceDatabase_Factory implements Factory<DsdDeviceDatabase> {
  private final Provider<Context> contextProvider;

  private DsdDeviceDatabase_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DsdDeviceDatabase get() {
    // Looks up the Context on each call and builds a fresh DsdDeviceDatabase, so repeated get()
    // calls do not share one instance.
    return newInstance(contextProvider.get());
  }

  public static DsdDeviceDatabase_Factory create(Provider<Context> contextProvider) {
    return new DsdDeviceDatabase_Factory(contextProvider);
  }

  public static DsdDeviceDatabase newInstance(Context context) {
    return new DsdDeviceDatabase(context);
  }
}
