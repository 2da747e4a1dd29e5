/*
 * Assembles a ProxySourceResolver from a MusicSourceRepository, a MusicSourceBrowser and an
 * SmbConnectionPool. create() stores one provider per dependency, and get() resolves all three at
 * call time. newInstance passes them in that same order to the constructor, so a direct caller can
 * also build a resolver from plain objects without providers.
 */
package ru.minevo.data.casting;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.data.source.SmbConnectionPool;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProxySourceResolver_Factory implements Factory<ProxySourceResolver> {
  // The three providers are set once in the constructor and never reassigned, and get() reads each
  // of them once per call.
  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<MusicSourceBrowser> sourceBrowserProvider;

  private final Provider<SmbConnectionPool> smbPoolProvider;

  private ProxySourceResolver_Factory(Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> sourceBrowserProvider,
      Provider<SmbConnectionPool> smbPoolProvider) {
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.sourceBrowserProvider = sourceBrowserProvider;
    this.smbPoolProvider = smbPoolProvider;
  }

  @Override
  public ProxySourceResolver get() {
    // Each call queries the providers in repository, browser, pool order and builds a new resolver
    // from whatever they return at that moment.
    return newInstance(sourceRepositoryProvider.get(), sourceBrowserProvider.get(), smbPoolProvider.get());
  }

  public static ProxySourceResolver_Factory create(
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<MusicSourceBrowser> sourceBrowserProvider,
      Provider<SmbConnectionPool> smbPoolProvider) {
    return new ProxySourceResolver_Factory(sourceRepositoryProvider, sourceBrowserProvider, smbPoolProvider);
  }

  // Needs no providers, so concrete repository, browser and pool objects can be passed in
  // directly.
  public static ProxySourceResolver newInstance(MusicSourceRepository sourceRepository,
      MusicSourceBrowser sourceBrowser, SmbConnectionPool smbPool) {
    return new ProxySourceResolver(sourceRepository, sourceBrowser, smbPool);
  }
}
