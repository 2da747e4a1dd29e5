/*
 * Dagger factory for DlnaViewModel's KeyModule entry. create hands out one shared instance, and
 * get boxes the constant true from KeyModule.provide.
 */
package ru.minevo.ui.dlna;

import dagger.internal.Factory;

public final class DlnaViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DlnaViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DlnaViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates the shared instance lazily and only once.
   */
  private static final class InstanceHolder {
    static final DlnaViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DlnaViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
