/*
 * Supplies FavoriteFolderViewModel objects to Dagger. create stores nine Providers, one for each
 * constructor argument. get asks each provider for a value only when a view model is requested,
 * then passes the values to newInstance, which is the only place the constructor is called.
 * Nothing is resolved when the factory is built, so a provider that fails shows up only when get
 * runs.
 */
package ru.minevo.ui.favorites;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.DlnaRepository;
import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.TrackMetadataProvider;
import ru.minevo.ui.player.PlaybackController;

/**
 * Every get call builds a new view model, and the factory never keeps one.
 */
public final class FavoriteFolderViewModel_Factory implements Factory<FavoriteFolderViewModel> {
  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<MusicSourceBrowser> browserProvider;

  private final Provider<DlnaRepository> dlnaRepositoryProvider;

  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<FolderArtworkResolver> folderArtworkResolverProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * This constructor is private, so create is the only way to build the factory, and it calls none
   * of the providers.
   */
  private FavoriteFolderViewModel_Factory(Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider, Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<Context> appContextProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.playbackProvider = playbackProvider;
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.browserProvider = browserProvider;
    this.dlnaRepositoryProvider = dlnaRepositoryProvider;
    this.metadataProvider = metadataProvider;
    this.folderArtworkResolverProvider = folderArtworkResolverProvider;
    this.appContextProvider = appContextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public FavoriteFolderViewModel get() {
    // Each provider's get runs once per call, in constructor order: favorites, playback, source
    // repository, browser, DLNA repository, metadata, artwork resolver, context, saved state.
    // Whether a value is new or shared depends on how that provider is scoped, not on this
    // factory.
    return newInstance(favoritesRepositoryProvider.get(), playbackProvider.get(), sourceRepositoryProvider.get(), browserProvider.get(), dlnaRepositoryProvider.get(), metadataProvider.get(), folderArtworkResolverProvider.get(), appContextProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * This is the static wiring entry point, and it passes the providers to the private constructor
   * in the same order.
   */
  public static FavoriteFolderViewModel_Factory create(
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider, Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<Context> appContextProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    return new FavoriteFolderViewModel_Factory(favoritesRepositoryProvider, playbackProvider, sourceRepositoryProvider, browserProvider, dlnaRepositoryProvider, metadataProvider, folderArtworkResolverProvider, appContextProvider, savedStateHandleProvider);
  }

  /**
   * It calls the constructor with dependencies that are already resolved, so code that holds the
   * objects can build the view model without Providers. get also goes through here.
   */
  public static FavoriteFolderViewModel newInstance(FavoritesRepository favoritesRepository,
      PlaybackController playback, MusicSourceRepository sourceRepository,
      MusicSourceBrowser browser, DlnaRepository dlnaRepository, TrackMetadataProvider metadataProvider,
      FolderArtworkResolver folderArtworkResolver, Context appContext,
      SavedStateHandle savedStateHandle) {
    return new FavoriteFolderViewModel(favoritesRepository, playback, sourceRepository, browser, dlnaRepository, metadataProvider, folderArtworkResolver, appContext, savedStateHandle);
  }
}
