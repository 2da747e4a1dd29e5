/*
 * Builds RadioViewModel instances for the dependency graph from three providers: a
 * RadioStationRepository, a PlaybackController and a FavoritesRepository. create keeps the
 * providers, get pulls one value from each, and newInstance passes them to the constructor in that
 * same order.
 */
package ru.minevo.ui.radio;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.core.repository.RadioStationRepository;
import ru.minevo.ui.player.PlaybackController;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class RadioViewModel_Factory implements Factory<RadioViewModel> {
  // Providers are held instead of their values, so nothing is resolved until get runs.
  private final Provider<RadioStationRepository> repositoryProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private RadioViewModel_Factory(Provider<RadioStationRepository> repositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.playbackProvider = playbackProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
  }

  @Override
  public RadioViewModel get() {
    // Arguments are resolved left to right, repository first, and each call returns a new
    // RadioViewModel.
    return newInstance(repositoryProvider.get(), playbackProvider.get(), favoritesRepositoryProvider.get());
  }

  public static RadioViewModel_Factory create(
      Provider<RadioStationRepository> repositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    return new RadioViewModel_Factory(repositoryProvider, playbackProvider, favoritesRepositoryProvider);
  }

  // Keep this parameter list matched to RadioViewModel's constructor, since get and any direct
  // caller both go through it.
  public static RadioViewModel newInstance(RadioStationRepository repository,
      PlaybackController playback, FavoritesRepository favoritesRepository) {
    return new RadioViewModel(repository, playback, favoritesRepository);
  }
}
