/*
 * Builds a MusicSourceStore from a Context and an SmbConnectionPool. create() keeps both
 * providers, and get() resolves them on each call and passes them to newInstance, which calls the
 * constructor.
 */
package ru.minevo.data.source;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MusicSourceStore_Factory implements Factory<MusicSourceStore> {
  private final Provider<Context> contextProvider;

  // SmbSourceBrowser_Factory and ProxySourceResolver_Factory also request this pool type. Whether
  // they all share one pool depends on the provider passed to each create().
  private final Provider<SmbConnectionPool> smbPoolProvider;

  private MusicSourceStore_Factory(Provider<Context> contextProvider,
      Provider<SmbConnectionPool> smbPoolProvider) {
    this.contextProvider = contextProvider;
    this.smbPoolProvider = smbPoolProvider;
  }

  @Override
  public MusicSourceStore get() {
    return newInstance(contextProvider.get(), smbPoolProvider.get());
  }

  public static MusicSourceStore_Factory create(Provider<Context> contextProvider,
      Provider<SmbConnectionPool> smbPoolProvider) {
    return new MusicSourceStore_Factory(contextProvider, smbPoolProvider);
  }

  // Static and provider-free, so a direct caller can supply its own Context and pool.
  public static MusicSourceStore newInstance(Context context, SmbConnectionPool smbPool) {
    return new MusicSourceStore(context, smbPool);
  }
}
