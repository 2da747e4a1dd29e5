/*
 * Supplies FolderArtworkResolver objects to Dagger from three Providers: the music source browser,
 * the track metadata provider and the Context. get reads them only when it runs and passes them to
 * newInstance in that order.
 */
package ru.minevo.ui.favorites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.TrackMetadataProvider;

public final class FolderArtworkResolver_Factory implements Factory<FolderArtworkResolver> {
  private final Provider<MusicSourceBrowser> browserProvider;

  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<Context> appContextProvider;

  /**
   * This constructor is private, so create is the only way to build the factory, and it calls none
   * of the providers.
   */
  private FolderArtworkResolver_Factory(Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider, Provider<Context> appContextProvider) {
    this.browserProvider = browserProvider;
    this.metadataProvider = metadataProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public FolderArtworkResolver get() {
    // Each call builds a new resolver from whatever the three providers return at that moment.
    return newInstance(browserProvider.get(), metadataProvider.get(), appContextProvider.get());
  }

  public static FolderArtworkResolver_Factory create(Provider<MusicSourceBrowser> browserProvider,
      Provider<TrackMetadataProvider> metadataProvider, Provider<Context> appContextProvider) {
    return new FolderArtworkResolver_Factory(browserProvider, metadataProvider, appContextProvider);
  }

  /**
   * It calls the constructor directly for code that already holds the three dependencies, and get
   * goes through here too.
   */
  public static FolderArtworkResolver newInstance(MusicSourceBrowser browser,
      TrackMetadataProvider metadataProvider, Context appContext) {
    return new FolderArtworkResolver(browser, metadataProvider, appContext);
  }
}
