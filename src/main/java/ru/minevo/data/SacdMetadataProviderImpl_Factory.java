/*
 * Builds SacdMetadataProviderImpl with its no-argument constructor; the factory holds no state, so
 * create() returns one shared instance.
 */
package ru.minevo.data;

import dagger.internal.Factory;

public final class SacdMetadataProviderImpl_Factory implements Factory<SacdMetadataProviderImpl> {
  @Override
  public SacdMetadataProviderImpl get() {
    return newInstance();
  }

  public static SacdMetadataProviderImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SacdMetadataProviderImpl newInstance() {
    return new SacdMetadataProviderImpl();
  }

  /**
   * The JVM initializes this holder on first access from create(), so the shared factory is built
   * lazily.
   */
  private static final class InstanceHolder {
    static final SacdMetadataProviderImpl_Factory INSTANCE = new SacdMetadataProviderImpl_Factory();
  }
}
