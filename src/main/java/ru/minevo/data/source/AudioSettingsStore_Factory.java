/*
 * Provides AudioSettingsStore objects that need only a Context. create() wraps the Context
 * provider, and get() resolves that provider on each call before building the store through
 * newInstance.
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
public final class AudioSettingsStore_Factory implements Factory<AudioSettingsStore> {
  private final Provider<Context> contextProvider;

  private AudioSettingsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioSettingsStore get() {
    return newInstance(contextProvider.get());
  }

  public static AudioSettingsStore_Factory create(Provider<Context> contextProvider) {
    return new AudioSettingsStore_Factory(contextProvider);
  }

  // Static and provider-free, so a store can also be built from a plain Context.
  public static AudioSettingsStore newInstance(Context context) {
    return new AudioSettingsStore(context);
  }
}
