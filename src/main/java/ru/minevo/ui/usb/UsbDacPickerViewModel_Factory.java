/*
 * Builds UsbDacPickerViewModel objects for Dagger from three providers, one for each constructor
 * argument: the USB DAC repository, audio settings and the playback controller. create() only
 * stores the providers and is the sole way to get a factory, since the constructor is private.
 * Nothing is resolved until get(), and each get() call makes a new view model.
 */
package ru.minevo.ui.usb;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.UsbDacRepository;
import ru.minevo.ui.player.PlaybackController;

public final class UsbDacPickerViewModel_Factory implements Factory<UsbDacPickerViewModel> {
  private final Provider<UsbDacRepository> usbDacRepositoryProvider;

  private final Provider<AudioSettingsRepository> audioSettingsProvider;

  private final Provider<PlaybackController> playbackProvider;

  private UsbDacPickerViewModel_Factory(Provider<UsbDacRepository> usbDacRepositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<PlaybackController> playbackProvider) {
    this.usbDacRepositoryProvider = usbDacRepositoryProvider;
    this.audioSettingsProvider = audioSettingsProvider;
    this.playbackProvider = playbackProvider;
  }

  @Override
  public UsbDacPickerViewModel get() {
    // Providers are read left to right to match the constructor; if any one throws, construction
    // stops there.
    return newInstance(usbDacRepositoryProvider.get(), audioSettingsProvider.get(), playbackProvider.get());
  }

  public static UsbDacPickerViewModel_Factory create(Provider<UsbDacRepository> usbDacRepositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<PlaybackController> playbackProvider) {
    return new UsbDacPickerViewModel_Factory(usbDacRepositoryProvider, audioSettingsProvider, playbackProvider);
  }

  public static UsbDacPickerViewModel newInstance(UsbDacRepository usbDacRepository,
      AudioSettingsRepository audioSettings, PlaybackController playback) {
    return new UsbDacPickerViewModel(usbDacRepository, audioSettings, playback);
  }
}
