/*
 * Builds FavoriteCategoryViewModel instances for Dagger from nine providers covering favorites,
 * playback, music sources and browsing, SACD scanning, track metadata, DLNA and folder artwork,
 * plus the application context. create stores the providers, and each get() resolves every
 * provider once and passes the nine values to newInstance, which calls the view model's
 * constructor. Nothing is resolved before get(), so every view model gets the values its providers
 * return at that moment.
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

public final class FavoriteCategoryViewModel_Factory implements Factory<FavoriteCategoryViewModel> {
  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<MusicSourceBrowser> browserProvider;

  private final Provider<SacdMetadataScanner> sacdScannerProvider;

  /**
   * Unlike the other fields, this one is named without a Provider suffix, yet it holds a Provider
   * of TrackMetadataProvider. newInstance's metadataProvider parameter is the resolved
   * TrackMetadataProvider itself.
   */
  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<DlnaRepository> dlnaRepositoryProvider;

  private final Provider<FolderArtworkResolver> folderArtworkResolverProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Private, so the only way to obtain this factory is create. The nine providers are stored as
   * given, with no null check here.
   */
  private FavoriteCategoryViewModel_Factory(
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<SacdMetadataScanner> sacdScannerProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<Context> appContextProvider) {
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.playbackProvider = playbackProvider;
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.browserProvider = browserProvider;
    this.sacdScannerProvider = sacdScannerProvider;
    this.metadataProvider = metadataProvider;
    this.dlnaRepositoryProvider = dlnaRepositoryProvider;
    this.folderArtworkResolverProvider = folderArtworkResolverProvider;
    this.appContextProvider = appContextProvider;
  }

  /**
   * Asks the providers left to right in the constructor's order. If one provider throws, for
   * example the seventh (DLNA), the last two are never asked and no view model is built.
   */
  @Override
  public FavoriteCategoryViewModel get() {
    return newInstance(favoritesRepositoryProvider.get(), playbackProvider.get(), sourceRepositoryProvider.get(), browserProvider.get(), sacdScannerProvider.get(), metadataProvider.get(), dlnaRepositoryProvider.get(), folderArtworkResolverProvider.get(), appContextProvider.get());
  }

  /**
   * Takes the same nine providers in the same order as the constructor. Swapping two providers of
   * different types fails to compile, but keeping the order lined up with newInstance matters when
   * types are edited.
   */
  public static FavoriteCategoryViewModel_Factory create(
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<SacdMetadataScanner> sacdScannerProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<Context> appContextProvider) {
    return new FavoriteCategoryViewModel_Factory(favoritesRepositoryProvider, playbackProvider, sourceRepositoryProvider, browserProvider, sacdScannerProvider, metadataProvider, dlnaRepositoryProvider, folderArtworkResolverProvider, appContextProvider);
  }

  /**
   * Static path that skips the providers. Its argument order must match
   * FavoriteCategoryViewModel's constructor, ending with the application context.
   */
  public static FavoriteCategoryViewModel newInstance(FavoritesRepository favoritesRepository,
      PlaybackController playback, MusicSourceRepository sourceRepository,
      MusicSourceBrowser browser, SacdMetadataScanner sacdScanner,
      TrackMetadataProvider metadataProvider, DlnaRepository dlnaRepository,
      FolderArtworkResolver folderArtworkResolver, Context appContext) {
    return new FavoriteCategoryViewModel(favoritesRepository, playback, sourceRepository, browser, sacdScanner, metadataProvider, dlnaRepository, folderArtworkResolver, appContext);
  }
}
