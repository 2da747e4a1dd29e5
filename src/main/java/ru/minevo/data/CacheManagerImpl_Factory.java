/*
 * Builds a CacheManagerImpl from a Context and an ArtworkLruCache, both taken from providers
 * stored at construction; create() keeps the providers, and each get() resolves them and calls
 * newInstance.
 */
package ru.minevo.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.playback.ArtworkLruCache;

public final class CacheManagerImpl_Factory implements Factory<CacheManagerImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<ArtworkLruCache> artworkCacheProvider;

  private CacheManagerImpl_Factory(Provider<Context> contextProvider,
      Provider<ArtworkLruCache> artworkCacheProvider) {
    this.contextProvider = contextProvider;
    this.artworkCacheProvider = artworkCacheProvider;
  }

  @Override
  public CacheManagerImpl get() {
    // Both providers are resolved on every call, so each get() constructs a new CacheManagerImpl;
    // whether the cache object is shared depends on what artworkCacheProvider returns.
    return newInstance(contextProvider.get(), artworkCacheProvider.get());
  }

  public static CacheManagerImpl_Factory create(Provider<Context> contextProvider,
      Provider<ArtworkLruCache> artworkCacheProvider) {
    return new CacheManagerImpl_Factory(contextProvider, artworkCacheProvider);
  }

  public static CacheManagerImpl newInstance(Context context, ArtworkLruCache artworkCache) {
    return new CacheManagerImpl(context, artworkCache);
  }
}
