/*
 * Supplies GoogleCastCapability objects built from a Context. create() keeps the Context provider,
 * and each get() reads that provider and passes the result to newInstance, which calls the
 * constructor.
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
public final class GoogleCastCapability_Factory implements Factory<GoogleCastCapability> {
  private final Provider<Context> contextProvider;

  private GoogleCastCapability_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GoogleCastCapability get() {
    // The Context provider is queried on every call, and a new capability object is constructed
    // each time.
    return newInstance(contextProvider.get());
  }

  public static GoogleCastCapability_Factory create(Provider<Context> contextProvider) {
    return new GoogleCastCapability_Factory(contextProvider);
  }

  public static GoogleCastCapability newInstance(Context context) {
    return new GoogleCastCapability(context);
  }
}
