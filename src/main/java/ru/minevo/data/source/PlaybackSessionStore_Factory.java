/*
 * Supplies PlaybackSessionStore objects built from a Context. create() stores the Context
 * provider, and get() reads it each time and hands the value to newInstance, which runs the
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
public final class PlaybackSessionStore_Factory implements Factory<PlaybackSessionStore> {
  private final Provider<Context> contextProvider;

  private PlaybackSessionStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaybackSessionStore get() {
    // A new store is made per call, and the Context is fetched again rather than cached in this
    // factory.
    return newInstance(contextProvider.get());
  }

  public static PlaybackSessionStore_Factory create(Provider<Context> contextProvider) {
    return new PlaybackSessionStore_Factory(contextProvider);
  }

  public static PlaybackSessionStore newInstance(Context context) {
    return new PlaybackSessionStore(context);
  }
}
