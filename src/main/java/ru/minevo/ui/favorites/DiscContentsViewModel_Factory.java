/*
 * Builds DiscContentsViewModel instances for Dagger from five providers. create stores the
 * providers, and each get() resolves every provider once and passes the values to newInstance,
 * which calls the view model's constructor. Resolution happens only inside get(), so each view
 * model receives whatever the providers return at that moment.
 */
package ru.minevo.ui.favorites;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.ui.player.PlaybackController;

public final class DiscContentsViewModel_Factory implements Factory<DiscContentsViewModel> {
  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<SacdMetadataScanner> sacdScannerProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Private, so the only way to obtain this factory is create. The providers are stored exactly as
   * given, with no null check here.
   */
  private DiscContentsViewModel_Factory(Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SacdMetadataScanner> sacdScannerProvider,
      Provider<PlaybackController> playbackProvider, Provider<Context> appContextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.sacdScannerProvider = sacdScannerProvider;
    this.playbackProvider = playbackProvider;
    this.appContextProvider = appContextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  /**
   * Asks the providers left to right in the constructor's order: favorites, SACD scanner,
   * playback, context, saved state. If one provider throws, the later providers are never asked.
   */
  @Override
  public DiscContentsViewModel get() {
    return newInstance(favoritesRepositoryProvider.get(), sacdScannerProvider.get(), playbackProvider.get(), appContextProvider.get(), savedStateHandleProvider.get());
  }

  public static DiscContentsViewModel_Factory create(
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SacdMetadataScanner> sacdScannerProvider,
      Provider<PlaybackController> playbackProvider, Provider<Context> appContextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new DiscContentsViewModel_Factory(favoritesRepositoryProvider, sacdScannerProvider, playbackProvider, appContextProvider, savedStateHandleProvider);
  }

  /**
   * Static path that skips the providers. The arguments must follow the constructor's order, with
   * the context before the SavedStateHandle.
   */
  public static DiscContentsViewModel newInstance(FavoritesRepository favoritesRepository,
      SacdMetadataScanner sacdScanner, PlaybackController playback, Context appContext,
      SavedStateHandle savedStateHandle) {
    return new DiscContentsViewModel(favoritesRepository, sacdScanner, playback, appContext, savedStateHandle);
  }
}
