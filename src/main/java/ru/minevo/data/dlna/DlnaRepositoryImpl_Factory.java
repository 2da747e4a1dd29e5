/*
 * Creates a DlnaRepositoryImpl from an OkHttpClient and an application Context. create() captures
 * both providers. get() resolves the HTTP client first and the Context second, then passes them in
 * that order to newInstance, which calls the constructor.
 */
package ru.minevo.data.dlna;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DlnaRepositoryImpl_Factory implements Factory<DlnaRepositoryImpl> {
  private final Provider<OkHttpClient> okHttpProvider;

  private final Provider<Context> appContextProvider;

  private DlnaRepositoryImpl_Factory(Provider<OkHttpClient> okHttpProvider,
      Provider<Context> appContextProvider) {
    this.okHttpProvider = okHttpProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public DlnaRepositoryImpl get() {
    // Both providers are read on every call, so repeated calls yield separate repositories whose
    // client may or may not be shared, depending on what the client provider returns.
    return newInstance(okHttpProvider.get(), appContextProvider.get());
  }

  public static DlnaRepositoryImpl_Factory create(Provider<OkHttpClient> okHttpProvider,
      Provider<Context> appContextProvider) {
    return new DlnaRepositoryImpl_Factory(okHttpProvider, appContextProvider);
  }

  // The client comes before the Context here, the reverse of the Context-first order used for
  // CastingRepositoryImpl.
  public static DlnaRepositoryImpl newInstance(OkHttpClient okHttp, Context appContext) {
    return new DlnaRepositoryImpl(okHttp, appContext);
  }
}
