/*
 * Builds MixerViewModel instances for the dependency graph. create stores a PlaybackController
 * provider and a Context provider. Each get call asks both providers and hands the results to
 * newInstance, the one place that calls the constructor, so a change to the constructor's
 * parameters must be mirrored here.
 */
package ru.minevo.ui.mixer;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.ui.player.PlaybackController;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class MixerViewModel_Factory implements Factory<MixerViewModel> {
  private final Provider<PlaybackController> playbackProvider;

  private final Provider<Context> contextProvider;

  private MixerViewModel_Factory(Provider<PlaybackController> playbackProvider,
      Provider<Context> contextProvider) {
    this.playbackProvider = playbackProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MixerViewModel get() {
    // The providers are asked on every call, playback first, so each get returns a new view model.
    return newInstance(playbackProvider.get(), contextProvider.get());
  }

  public static MixerViewModel_Factory create(Provider<PlaybackController> playbackProvider,
      Provider<Context> contextProvider) {
    return new MixerViewModel_Factory(playbackProvider, contextProvider);
  }

  public static MixerViewModel newInstance(PlaybackController playback, Context context) {
    return new MixerViewModel(playback, context);
  }
}
