/*
 * Dagger factory for the KeyModule entry. create hands out one shared instance, and get boxes the
 * constant true returned by KeyModule.provide.
 */
package ru.minevo.ui.dlna;

import dagger.internal.Factory;

public final class DlnaBrowserViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DlnaBrowserViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DlnaBrowserViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder delays creating the instance until create first touches it. Class
   * initialization builds that instance only once.
   */
  private static final class InstanceHolder {
    static final DlnaBrowserViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DlnaBrowserViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
