/*
 * Builds FileBrowserViewModel instances for dependency injection from seven providers. create
 * stores the providers without resolving them. get asks each provider for a value at the moment of
 * the call and passes the values to newInstance. newInstance calls the constructor directly, so
 * callers that already hold the dependencies can skip the providers.
 */
package ru.minevo.ui.filebrowser;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.TrackMetadataProvider;
import ru.minevo.ui.favorites.SacdMetadataScanner;
import ru.minevo.ui.player.PlaybackController;

public final class FileBrowserViewModel_Factory implements Factory<FileBrowserViewModel> {
  /**
   * Each provider field is set once in the constructor and read only in get, and the field order
   * follows the view model's constructor parameters.
   */
  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<MusicSourceBrowser> browserProvider;

  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<SacdMetadataScanner> sacdScannerProvider;

  /**
   * The Context comes through a provider like every other dependency and is passed last to the
   * constructor.
   */
  private final Provider<Context> appContextProvider;

  /**
   * Private, so instances come only through create.
   */
  private FileBrowserViewModel_Factory(Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider, Provider<TrackMetadataProvider> metadataProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SacdMetadataScanner> sacdScannerProvider, Provider<Context> appContextProvider) {
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.browserProvider = browserProvider;
    this.metadataProvider = metadataProvider;
    this.playbackProvider = playbackProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.sacdScannerProvider = sacdScannerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public FileBrowserViewModel get() {
    // Every call resolves all seven providers anew and builds a fresh view model. The argument
    // order must match newInstance's parameter list, and because all seven types differ, a
    // mismatch fails to compile rather than silently wiring the wrong dependency.
    return newInstance(sourceRepositoryProvider.get(), browserProvider.get(), metadataProvider.get(), playbackProvider.get(), favoritesRepositoryProvider.get(), sacdScannerProvider.get(), appContextProvider.get());
  }

  public static FileBrowserViewModel_Factory create(
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SacdMetadataScanner> sacdScannerProvider, Provider<Context> appContextProvider) {
    return new FileBrowserViewModel_Factory(sourceRepositoryProvider, browserProvider, metadataProvider, playbackProvider, favoritesRepositoryProvider, sacdScannerProvider, appContextProvider);
  }

  /**
   * Static, so callers can construct the view model from values they have already resolved without
   * creating a factory object.
   */
  public static FileBrowserViewModel newInstance(MusicSourceRepository sourceRepository,
      MusicSourceBrowser browser, TrackMetadataProvider metadataProvider,
      PlaybackController playback, FavoritesRepository favoritesRepository,
      SacdMetadataScanner sacdScanner, Context appContext) {
    return new FileBrowserViewModel(sourceRepository, browser, metadataProvider, playback, favoritesRepository, sacdScanner, appContext);
  }
}
