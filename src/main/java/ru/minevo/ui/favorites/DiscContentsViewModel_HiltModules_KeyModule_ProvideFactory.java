/*
 * Dagger factory for DiscContentsViewModel's KeyModule entry. create hands out one shared
 * instance, and get boxes the constant true returned by KeyModule.provide.
 */
package ru.minevo.ui.favorites;

import dagger.internal.Factory;

public final class DiscContentsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DiscContentsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DiscContentsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder delays creating the instance until create first touches it. Class
   * initialization builds it only once.
   */
  private static final class InstanceHolder {
    static final DiscContentsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DiscContentsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
