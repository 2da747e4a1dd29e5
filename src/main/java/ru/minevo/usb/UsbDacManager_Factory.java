/*
 * Builds UsbDacManager for Dagger from one Context provider. create() wraps the provider, and each
 * get() reads a context from it and passes it to newInstance, which constructs a new UsbDacManager
 * every time.
 */
package ru.minevo.usb;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UsbDacManager_Factory implements Factory<UsbDacManager> {
  private final Provider<Context> appContextProvider;

  private UsbDacManager_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public UsbDacManager get() {
    return newInstance(appContextProvider.get());
  }

  public static UsbDacManager_Factory create(Provider<Context> appContextProvider) {
    return new UsbDacManager_Factory(appContextProvider);
  }

  public static UsbDacManager newInstance(Context appContext) {
    return new UsbDacManager(appContext);
  }
}
