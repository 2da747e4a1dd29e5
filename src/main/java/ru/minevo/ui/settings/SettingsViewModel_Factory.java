/*
 * Builds SettingsViewModel instances for the dependency graph from six providers: Context,
 * AudioSettingsRepository, CacheManager, PlaybackController, DiagnosticsRepository and
 * UsbDacRepository. create stores them, get resolves each one once per call, and newInstance
 * forwards the six values to the constructor. The parameter order is the same in the constructor,
 * create and newInstance, so adding a dependency means changing all of them and get as well.
 */
package ru.minevo.ui.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.CacheManager;
import ru.minevo.core.repository.DiagnosticsRepository;
import ru.minevo.core.repository.UsbDacRepository;
import ru.minevo.ui.player.PlaybackController;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // Each field keeps a provider so values are resolved on demand, and none is read before get.
  private final Provider<Context> contextProvider;

  private final Provider<AudioSettingsRepository> audioSettingsProvider;

  private final Provider<CacheManager> cacheManagerProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<DiagnosticsRepository> diagnosticsProvider;

  private final Provider<UsbDacRepository> usbDacRepositoryProvider;

  // Private, so callers obtain a factory only through create.
  private SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<CacheManager> cacheManagerProvider, Provider<PlaybackController> playbackProvider,
      Provider<DiagnosticsRepository> diagnosticsProvider,
      Provider<UsbDacRepository> usbDacRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.audioSettingsProvider = audioSettingsProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.playbackProvider = playbackProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.usbDacRepositoryProvider = usbDacRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are asked left to right, context first and USB DAC repository last, and a new
    // SettingsViewModel is built on each call. If any provider throws, the remaining ones are not
    // asked.
    return newInstance(contextProvider.get(), audioSettingsProvider.get(), cacheManagerProvider.get(), playbackProvider.get(), diagnosticsProvider.get(), usbDacRepositoryProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<CacheManager> cacheManagerProvider, Provider<PlaybackController> playbackProvider,
      Provider<DiagnosticsRepository> diagnosticsProvider,
      Provider<UsbDacRepository> usbDacRepositoryProvider) {
    return new SettingsViewModel_Factory(contextProvider, audioSettingsProvider, cacheManagerProvider, playbackProvider, diagnosticsProvider, usbDacRepositoryProvider);
  }

  // Direct construction path that involves no providers, usable when all six values are already at
  // hand.
  public static SettingsViewModel newInstance(Context context, AudioSettingsRepository audioSettings,
      CacheManager cacheManager, PlaybackController playback,
      DiagnosticsRepository diagnostics, UsbDacRepository usbDacRepository) {
    return new SettingsViewModel(context, audioSettings, cacheManager, playback, diagnostics, usbDacRepository);
  }
}
