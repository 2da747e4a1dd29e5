/*
 * Builds DlnaBrowserViewModel instances for Dagger from five providers. create stores the
 * providers, and each get() call pulls one value from every provider and passes them to
 * newInstance, which calls the view model's constructor. The providers are only resolved inside
 * get(), so each view model receives whatever each provider returns at the moment it is built.
 */
package ru.minevo.ui.dlna;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.DlnaRepository;
import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.ui.player.PlaybackController;

public final class DlnaBrowserViewModel_Factory implements Factory<DlnaBrowserViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<DlnaRepository> repositoryProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<Context> contextProvider;

  /**
   * Private, so the only way to obtain this factory is create. The five providers are stored
   * exactly as given, with no null check here.
   */
  private DlnaBrowserViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DlnaRepository> repositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<Context> contextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.playbackProvider = playbackProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Asks the providers left to right in the constructor's order: saved state, DLNA repository,
   * playback, favorites, context. If one provider throws, the later providers are never asked and
   * no view model is built.
   */
  @Override
  public DlnaBrowserViewModel get() {
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), playbackProvider.get(), favoritesRepositoryProvider.get(), contextProvider.get());
  }

  public static DlnaBrowserViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DlnaRepository> repositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<Context> contextProvider) {
    return new DlnaBrowserViewModel_Factory(savedStateHandleProvider, repositoryProvider, playbackProvider, favoritesRepositoryProvider, contextProvider);
  }

  /**
   * Static path that skips the providers, for callers that already hold the dependencies. The
   * argument order must match the view model constructor.
   */
  public static DlnaBrowserViewModel newInstance(SavedStateHandle savedStateHandle,
      DlnaRepository repository, PlaybackController playback,
      FavoritesRepository favoritesRepository, Context context) {
    return new DlnaBrowserViewModel(savedStateHandle, repository, playback, favoritesRepository, context);
  }
}
