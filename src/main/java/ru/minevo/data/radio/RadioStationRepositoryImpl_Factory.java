/*
 * Builds a RadioStationRepositoryImpl around an OkHttpClient. create() holds the client provider,
 * and get() passes that provider's current value to newInstance, which calls the constructor.
 */
package ru.minevo.data.radio;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RadioStationRepositoryImpl_Factory implements Factory<RadioStationRepositoryImpl> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private RadioStationRepositoryImpl_Factory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public RadioStationRepositoryImpl get() {
    // Each call yields a new repository, and the client it receives is whatever the provider
    // returns at that moment, which may be an object other components also use.
    return newInstance(okHttpClientProvider.get());
  }

  public static RadioStationRepositoryImpl_Factory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new RadioStationRepositoryImpl_Factory(okHttpClientProvider);
  }

  public static RadioStationRepositoryImpl newInstance(OkHttpClient okHttpClient) {
    return new RadioStationRepositoryImpl(okHttpClient);
  }
}
