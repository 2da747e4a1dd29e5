/*
 * Builds a CastingRepositoryImpl from an application Context, a ProxySourceResolver and a provider
 * of GoogleCastCapability. create() stores the three providers, and get() resolves the Context and
 * the resolver at call time. It then hands both, together with the capability provider itself, to
 * newInstance, which calls the constructor.
 */
package ru.minevo.data.casting;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CastingRepositoryImpl_Factory implements Factory<CastingRepositoryImpl> {
  private final Provider<Context> appContextProvider;

  // This provider is never resolved here, because the repository receives the provider itself and
  // obtains the capability only when it calls get on it.
  private final Provider<GoogleCastCapability> castCapabilityProvider;

  private final Provider<ProxySourceResolver> proxySourceResolverProvider;

  private CastingRepositoryImpl_Factory(Provider<Context> appContextProvider,
      Provider<GoogleCastCapability> castCapabilityProvider,
      Provider<ProxySourceResolver> proxySourceResolverProvider) {
    this.appContextProvider = appContextProvider;
    this.castCapabilityProvider = castCapabilityProvider;
    this.proxySourceResolverProvider = proxySourceResolverProvider;
  }

  @Override
  public CastingRepositoryImpl get() {
    // Each call builds a new repository. Whether the Context and resolver are also new depends on
    // the providers given to create().
    return newInstance(appContextProvider.get(), castCapabilityProvider, proxySourceResolverProvider.get());
  }

  public static CastingRepositoryImpl_Factory create(Provider<Context> appContextProvider,
      Provider<GoogleCastCapability> castCapabilityProvider,
      Provider<ProxySourceResolver> proxySourceResolverProvider) {
    return new CastingRepositoryImpl_Factory(appContextProvider, castCapabilityProvider, proxySourceResolverProvider);
  }

  // The capability parameter is a javax.inject.Provider, so get() can pass its stored provider
  // field straight through, and a caller outside the graph can supply any such provider.
  public static CastingRepositoryImpl newInstance(Context appContext,
      javax.inject.Provider<GoogleCastCapability> castCapability,
      ProxySourceResolver proxySourceResolver) {
    return new CastingRepositoryImpl(appContext, castCapability, proxySourceResolver);
  }
}
