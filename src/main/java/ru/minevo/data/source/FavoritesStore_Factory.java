/*
 * Makes FavoritesStore instances from a Context. The factory keeps only the Context provider from
 * create(), and get() resolves it and calls the constructor through newInstance.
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
public final class FavoritesStore_Factory implements Factory<FavoritesStore> {
  private final Provider<Context> contextProvider;

  private FavoritesStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FavoritesStore get() {
    // A new store object results from every call, built from the Context current at that time.
    return newInstance(contextProvider.get());
  }

  public static FavoritesStore_Factory create(Provider<Context> contextProvider) {
    return new FavoritesStore_Factory(contextProvider);
  }

  public static FavoritesStore newInstance(Context context) {
    return new FavoritesStore(context);
  }
}
