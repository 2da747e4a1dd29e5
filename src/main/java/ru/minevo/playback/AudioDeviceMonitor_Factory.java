/*
 * Builds AudioDeviceMonitor objects for Dagger from a Context and a UsbDacRepository, each taken
 * from its provider when get runs rather than when create runs. Every get call asks both providers
 * again and returns a new monitor.
 */
package ru.minevo.playback;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.UsbDacRepository;

public final class AudioDeviceMonitor_Factory implements Factory<AudioDeviceMonitor> {
  private final Provider<Context> contextProvider;

  private final Provider<UsbDacRepository> usbDacRepoProvider;

  private AudioDeviceMonitor_Factory(Provider<Context> contextProvider,
      Provider<UsbDacRepository> usbDacRepoProvider) {
    this.contextProvider = contextProvider;
    this.usbDacRepoProvider = usbDacRepoProvider;
  }

  @Override
  public AudioDeviceMonitor get() {
    // The Context is fetched before the repository, and newInstance passes them to the constructor
    // in that same order.
    return newInstance(contextProvider.get(), usbDacRepoProvider.get());
  }

  public static AudioDeviceMonitor_Factory create(Provider<Context> contextProvider,
      Provider<UsbDacRepository> usbDacRepoProvider) {
    return new AudioDeviceMonitor_Factory(contextProvider, usbDacRepoProvider);
  }

  public static AudioDeviceMonitor newInstance(Context context, UsbDacRepository usbDacRepo) {
    return new AudioDeviceMonitor(context, usbDacRepo);
  }
}
