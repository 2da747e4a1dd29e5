/*
 * Supplies MusicFolderContentsViewModel objects to Dagger. create stores seven Providers, and get
 * resolves each one only when a view model is requested. newInstance is the only place the
 * constructor is called. This view model takes no Context but does take a SavedStateHandle, and
 * its constructor starts with the source repository, not a favorites repository.
 */
package ru.minevo.ui.favorites;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.DlnaRepository;
import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.TrackMetadataProvider;
import ru.minevo.ui.player.PlaybackController;

/**
 * The factory keeps no view model, and every get builds a new one.
 */
public final class MusicFolderContentsViewModel_Factory implements Factory<MusicFolderContentsViewModel> {
  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<MusicSourceBrowser> browserProvider;

  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<DlnaRepository> dlnaRepositoryProvider;

  private final Provider<FolderArtworkResolver> folderArtworkResolverProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * This constructor is private, so only create builds the factory, and no provider is called
   * while it is built.
   */
  private MusicFolderContentsViewModel_Factory(
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.browserProvider = browserProvider;
    this.metadataProvider = metadataProvider;
    this.dlnaRepositoryProvider = dlnaRepositoryProvider;
    this.folderArtworkResolverProvider = folderArtworkResolverProvider;
    this.playbackProvider = playbackProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public MusicFolderContentsViewModel get() {
    // Providers are read in constructor order: source repository, browser, metadata, DLNA
    // repository, artwork resolver, playback, saved state. Playback comes near the end here,
    // unlike in the favorites factories, where it is second.
    return newInstance(sourceRepositoryProvider.get(), browserProvider.get(), metadataProvider.get(), dlnaRepositoryProvider.get(), folderArtworkResolverProvider.get(), playbackProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * This static wiring entry point hands the seven providers to the private constructor in the
   * same order.
   */
  public static MusicFolderContentsViewModel_Factory create(
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<DlnaRepository> dlnaRepositoryProvider,
      Provider<FolderArtworkResolver> folderArtworkResolverProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new MusicFolderContentsViewModel_Factory(sourceRepositoryProvider, browserProvider, metadataProvider, dlnaRepositoryProvider, folderArtworkResolverProvider, playbackProvider, savedStateHandleProvider);
  }

  /**
   * Builds the view model from dependencies that are already resolved. get goes through here, and
   * it can also be called directly without Providers.
   */
  public static MusicFolderContentsViewModel newInstance(MusicSourceRepository sourceRepository,
      MusicSourceBrowser browser, TrackMetadataProvider metadataProvider,
      DlnaRepository dlnaRepository, FolderArtworkResolver folderArtworkResolver,
      PlaybackController playback, SavedStateHandle savedStateHandle) {
    return new MusicFolderContentsViewModel(sourceRepository, browser, metadataProvider, dlnaRepository, folderArtworkResolver, playback, savedStateHandle);
  }
}
