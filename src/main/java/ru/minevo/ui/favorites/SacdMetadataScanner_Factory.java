/*
 * Supplies SacdMetadataScanner objects to Dagger from four Providers: the SACD metadata provider,
 * the music source repository, the source browser and the Context. get reads them only when a
 * scanner is requested and passes them to newInstance, which is the only place the constructor is
 * called.
 */
package ru.minevo.ui.favorites;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.SacdMetadataProvider;

public final class SacdMetadataScanner_Factory implements Factory<SacdMetadataScanner> {
  private final Provider<SacdMetadataProvider> providerProvider;

  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<MusicSourceBrowser> sourceBrowserProvider;

  private final Provider<Context> appContextProvider;

  /**
   * This constructor is private, so create is the only way to build the factory, and it resolves
   * none of the providers.
   */
  private SacdMetadataScanner_Factory(Provider<SacdMetadataProvider> providerProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> sourceBrowserProvider, Provider<Context> appContextProvider) {
    this.providerProvider = providerProvider;
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.sourceBrowserProvider = sourceBrowserProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public SacdMetadataScanner get() {
    // Arguments follow the scanner constructor's order, and each call yields a new scanner.
    return newInstance(providerProvider.get(), sourceRepositoryProvider.get(), sourceBrowserProvider.get(), appContextProvider.get());
  }

  /**
   * This is the static wiring entry point, and it passes the four providers to the private
   * constructor unchanged.
   */
  public static SacdMetadataScanner_Factory create(Provider<SacdMetadataProvider> providerProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> sourceBrowserProvider, Provider<Context> appContextProvider) {
    return new SacdMetadataScanner_Factory(providerProvider, sourceRepositoryProvider, sourceBrowserProvider, appContextProvider);
  }

  /**
   * It calls the constructor directly for code that already holds the four dependencies.
   */
  public static SacdMetadataScanner newInstance(SacdMetadataProvider provider,
      MusicSourceRepository sourceRepository, MusicSourceBrowser sourceBrowser,
      Context appContext) {
    return new SacdMetadataScanner(provider, sourceRepository, sourceBrowser, appContext);
  }
}
