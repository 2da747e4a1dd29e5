/*
 * Builds EqualizerViewModel instances for Dagger from one PlaybackController provider. create
 * stores the provider, and each get() resolves it once and hands the result to newInstance, which
 * calls the constructor.
 */
package ru.minevo.ui.equalizer;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.ui.player.PlaybackController;

public final class EqualizerViewModel_Factory implements Factory<EqualizerViewModel> {
  private final Provider<PlaybackController> playbackProvider;

  private EqualizerViewModel_Factory(Provider<PlaybackController> playbackProvider) {
    this.playbackProvider = playbackProvider;
  }

  @Override
  public EqualizerViewModel get() {
    return newInstance(playbackProvider.get());
  }

  public static EqualizerViewModel_Factory create(Provider<PlaybackController> playbackProvider) {
    return new EqualizerViewModel_Factory(playbackProvider);
  }

  /**
   * Direct construction path for callers that already hold a PlaybackController.
   */
  public static EqualizerViewModel newInstance(PlaybackController playback) {
    return new EqualizerViewModel(playback);
  }
}
