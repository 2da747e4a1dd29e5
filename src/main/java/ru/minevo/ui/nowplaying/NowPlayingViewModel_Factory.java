/*
 * Builds NowPlayingViewModel instances for the dependency graph. create stores providers for a
 * PlaybackController and an AudioSettingsRepository. get asks both providers and passes the
 * results to newInstance.
 */
package ru.minevo.ui.nowplaying;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.ui.player.PlaybackController;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class NowPlayingViewModel_Factory implements Factory<NowPlayingViewModel> {
  private final Provider<PlaybackController> playbackProvider;

  private final Provider<AudioSettingsRepository> audioSettingsProvider;

  private NowPlayingViewModel_Factory(Provider<PlaybackController> playbackProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider) {
    this.playbackProvider = playbackProvider;
    this.audioSettingsProvider = audioSettingsProvider;
  }

  @Override
  public NowPlayingViewModel get() {
    // Playback is fetched before audio settings on each call. Every call makes a new view model,
    // and whether the two dependencies are shared is up to the providers.
    return newInstance(playbackProvider.get(), audioSettingsProvider.get());
  }

  public static NowPlayingViewModel_Factory create(Provider<PlaybackController> playbackProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider) {
    return new NowPlayingViewModel_Factory(playbackProvider, audioSettingsProvider);
  }

  // This is the sole constructor call, so keep its parameter order in step with
  // NowPlayingViewModel.
  public static NowPlayingViewModel newInstance(PlaybackController playback,
      AudioSettingsRepository audioSettings) {
    return new NowPlayingViewModel(playback, audioSettings);
  }
}
