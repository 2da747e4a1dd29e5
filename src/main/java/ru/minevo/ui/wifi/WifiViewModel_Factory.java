/*
 * Builds WifiViewModel objects for Dagger from a casting repository provider and a playback
 * controller provider. create() stores them behind a private constructor, and no dependency is
 * fetched until get() runs.
 */
package ru.minevo.ui.wifi;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.CastingRepository;
import ru.minevo.ui.player.PlaybackController;

public final class WifiViewModel_Factory implements Factory<WifiViewModel> {
  private final Provider<CastingRepository> castingRepositoryProvider;

  private final Provider<PlaybackController> playbackControllerProvider;

  private WifiViewModel_Factory(Provider<CastingRepository> castingRepositoryProvider,
      Provider<PlaybackController> playbackControllerProvider) {
    this.castingRepositoryProvider = castingRepositoryProvider;
    this.playbackControllerProvider = playbackControllerProvider;
  }

  @Override
  public WifiViewModel get() {
    // Each call fetches both values afresh, casting repository first, and passes them to
    // newInstance, which always constructs a new WifiViewModel even if the providers return shared
    // objects.
    return newInstance(castingRepositoryProvider.get(), playbackControllerProvider.get());
  }

  public static WifiViewModel_Factory create(Provider<CastingRepository> castingRepositoryProvider,
      Provider<PlaybackController> playbackControllerProvider) {
    return new WifiViewModel_Factory(castingRepositoryProvider, playbackControllerProvider);
  }

  public static WifiViewModel newInstance(CastingRepository castingRepository,
      PlaybackController playbackController) {
    return new WifiViewModel(castingRepository, playbackController);
  }
}
