/*
 * Builds an SmbSourceBrowser on top of an SmbConnectionPool. create() keeps the pool provider, and
 * get() resolves it on each call before newInstance calls the constructor.
 */
package ru.minevo.data.source;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SmbSourceBrowser_Factory implements Factory<SmbSourceBrowser> {
  private final Provider<SmbConnectionPool> connectionPoolProvider;

  private SmbSourceBrowser_Factory(Provider<SmbConnectionPool> connectionPoolProvider) {
    this.connectionPoolProvider = connectionPoolProvider;
  }

  @Override
  public SmbSourceBrowser get() {
    // The browser receives whichever pool the provider returns. That pool may be the same one
    // MusicSourceStore and ProxySourceResolver receive, if their providers return the same object.
    return newInstance(connectionPoolProvider.get());
  }

  public static SmbSourceBrowser_Factory create(Provider<SmbConnectionPool> connectionPoolProvider) {
    return new SmbSourceBrowser_Factory(connectionPoolProvider);
  }

  public static SmbSourceBrowser newInstance(SmbConnectionPool connectionPool) {
    return new SmbSourceBrowser(connectionPool);
  }
}
