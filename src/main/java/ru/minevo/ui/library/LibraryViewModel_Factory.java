/*
 * Builds LibraryViewModel for dependency injection from seven providers, one of them the
 * Application. create stores the providers. get resolves every provider on each call and forwards
 * the values to newInstance. newInstance invokes the constructor directly for callers that already
 * hold the dependencies.
 */
package ru.minevo.ui.library;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.TrackMetadataProvider;
import ru.minevo.ui.player.PlaybackController;

public final class LibraryViewModel_Factory implements Factory<LibraryViewModel> {
  /**
   * The Application comes first here, while the file browser factory passes its Context last,
   * because each factory follows its own constructor's order.
   */
  private final Provider<Application> appProvider;

  private final Provider<MusicSourceBrowser> browserProvider;

  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<AudioSettingsRepository> settingsProvider;

  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<PlaybackController> playbackProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  /**
   * Private, so only create builds factories, and each field is assigned once and never changed.
   */
  private LibraryViewModel_Factory(Provider<Application> appProvider,
      Provider<MusicSourceBrowser> browserProvider, Provider<TrackMetadataProvider> metadataProvider,
      Provider<AudioSettingsRepository> settingsProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    this.appProvider = appProvider;
    this.browserProvider = browserProvider;
    this.metadataProvider = metadataProvider;
    this.settingsProvider = settingsProvider;
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.playbackProvider = playbackProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
  }

  @Override
  public LibraryViewModel get() {
    // Each call resolves all seven providers and returns a new view model. The seven types are all
    // distinct, so a wrong argument order would fail to compile instead of wiring the wrong
    // dependency.
    return newInstance(appProvider.get(), browserProvider.get(), metadataProvider.get(), settingsProvider.get(), sourceRepositoryProvider.get(), playbackProvider.get(), favoritesRepositoryProvider.get());
  }

  /**
   * Static entry point that wraps the providers without resolving any of them yet.
   */
  public static LibraryViewModel_Factory create(Provider<Application> appProvider,
      Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<AudioSettingsRepository> settingsProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<PlaybackController> playbackProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    return new LibraryViewModel_Factory(appProvider, browserProvider, metadataProvider, settingsProvider, sourceRepositoryProvider, playbackProvider, favoritesRepositoryProvider);
  }

  /**
   * Direct construction path that takes resolved values in the constructor's order: application,
   * browser, metadata, settings, source repository, playback, favorites.
   */
  public static LibraryViewModel newInstance(Application app, MusicSourceBrowser browser,
      TrackMetadataProvider metadataProvider, AudioSettingsRepository settings,
      MusicSourceRepository sourceRepository, PlaybackController playback,
      FavoritesRepository favoritesRepository) {
    return new LibraryViewModel(app, browser, metadataProvider, settings, sourceRepository, playback, favoritesRepository);
  }
}
