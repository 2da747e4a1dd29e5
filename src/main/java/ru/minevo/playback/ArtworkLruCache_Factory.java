/*
 * Hands Dagger a stateless factory for ArtworkLruCache; every get call builds a fresh cache rather
 * than returning a shared one.
 */
package ru.minevo.playback;

import dagger.internal.Factory;

public final class ArtworkLruCache_Factory implements Factory<ArtworkLruCache> {
  @Override
  public ArtworkLruCache get() {
    return newInstance();
  }

  public static ArtworkLruCache_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ArtworkLruCache newInstance() {
    return new ArtworkLruCache();
  }

  /**
   * Lazy holder: the single factory object is created only when create is first called.
   */
  private static final class InstanceHolder {
    static final ArtworkLruCache_Factory INSTANCE = new ArtworkLruCache_Factory();
  }
}
