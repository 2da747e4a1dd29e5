/*
 * Builds HomeViewModel for dependency injection from three providers. get resolves each provider
 * on every call and hands the values to newInstance, which calls the constructor in the same
 * order.
 */
package ru.minevo.ui.home;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.ui.player.PlaybackController;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Providers are stored unresolved, so their values are fetched only when get runs.
   */
  private final Provider<PlaybackController> playbackProvider;

  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<AudioSettingsRepository> audioSettingsProvider;

  /**
   * Private, so create is the only way to obtain a factory.
   */
  private HomeViewModel_Factory(Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider) {
    this.playbackProvider = playbackProvider;
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.audioSettingsProvider = audioSettingsProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each call yields a new HomeViewModel, with arguments in the constructor's order: playback,
    // source repository, audio settings.
    return newInstance(playbackProvider.get(), sourceRepositoryProvider.get(), audioSettingsProvider.get());
  }

  public static HomeViewModel_Factory create(
      Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider) {
    return new HomeViewModel_Factory(playbackProvider, sourceRepositoryProvider, audioSettingsProvider);
  }

  /**
   * Lets callers build the view model from values they already hold, bypassing the providers.
   */
  public static HomeViewModel newInstance(PlaybackController playback,
      MusicSourceRepository sourceRepository, AudioSettingsRepository audioSettings) {
    return new HomeViewModel(playback, sourceRepository, audioSettings);
  }
}
