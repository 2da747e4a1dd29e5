/*
 * Produces SmbConnectionPool objects, which take no dependencies, so this factory has no state.
 * Every create() call returns the same factory instance.
 */
package ru.minevo.data.source;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SmbConnectionPool_Factory implements Factory<SmbConnectionPool> {
  @Override
  public SmbConnectionPool get() {
    // Every get() builds a new pool, so having a single factory instance does not make the pool
    // itself single.
    return newInstance();
  }

  public static SmbConnectionPool_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SmbConnectionPool newInstance() {
    return new SmbConnectionPool();
  }

  // INSTANCE is created when create() first touches this holder class, following the JVM's
  // class-initialization rules.
  private static final class InstanceHolder {
    static final SmbConnectionPool_Factory INSTANCE = new SmbConnectionPool_Factory();
  }
}
