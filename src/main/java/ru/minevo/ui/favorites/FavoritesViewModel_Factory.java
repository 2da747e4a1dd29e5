/*
 * Supplies FavoritesViewModel objects to Dagger. create stores eight Providers, one for each
 * constructor argument. get resolves each one only when a view model is requested and passes the
 * values to newInstance, which is the only place the constructor is called. Unlike the folder view
 * model factory, this one takes no SavedStateHandle.
 */
package ru.minevo.ui.favorites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.DlnaRepository;
import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.TrackMetadataProvider;
import ru.minevo.ui.player.PlaybackController;

/**
 * The factory holds no view model, and every get builds a new one.
 */
public final class FavoritesViewModel_Factory implements Factory<FavoritesViewModel> {
  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<MusicSourceBrowser> browserProvider;

  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<DlnaRepository> dlnaRepositoryProvider;

  private final Provider<FolderArtworkResolver> folderArtworkResolverProvider;

  /**
   * The Context is injected like any other dependency and handed to the view model as it is.
   */
  private final Provider<Context> appContextProvider;

  /**
   * This constructor is private, so create is the only way in, and no provider is called here.
   */
  private FavoritesViewModel_Factory(Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<Context> appContextProvider) {
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.playbackProvider = playbackProvider;
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.browserProvider = browserProvider;
    this.metadataProvider = metadataProvider;
    this.dlnaRepositoryProvider = dlnaRepositoryProvider;
    this.folderArtworkResolverProvider = folderArtworkResolverProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public FavoritesViewModel get() {
    // Providers are read in constructor order. Here the metadata provider comes before the DLNA
    // repository, which is the reverse of the folder view model factory, so copying argument lists
    // between the two needs care.
    return newInstance(favoritesRepositoryProvider.get(), playbackProvider.get(), sourceRepositoryProvider.get(), browserProvider.get(), metadataProvider.get(), dlnaRepositoryProvider.get(), folderArtworkResolverProvider.get(), appContextProvider.get());
  }

  /**
   * This is the static wiring entry point, and it passes the providers to the private constructor
   * in the same order.
   */
  public static FavoritesViewModel_Factory create(
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<Context> appContextProvider) {
    return new FavoritesViewModel_Factory(favoritesRepositoryProvider, playbackProvider, sourceRepositoryProvider, browserProvider, metadataProvider, dlnaRepositoryProvider, folderArtworkResolverProvider, appContextProvider);
  }

  /**
   * Builds the view model from dependencies that are already resolved. get goes through here, and
   * code that holds the objects can call it without Providers.
   */
  public static FavoritesViewModel newInstance(FavoritesRepository favoritesRepository,
      PlaybackController playback, MusicSourceRepository sourceRepository,
      MusicSourceBrowser browser, TrackMetadataProvider metadataProvider,
      DlnaRepository dlnaRepository, FolderArtworkResolver folderArtworkResolver,
      Context appContext) {
    return new FavoritesViewModel(favoritesRepository, playback, sourceRepository, browser, metadataProvider, dlnaRepository, folderArtworkResolver, appContext);
  }
}
