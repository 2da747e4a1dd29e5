/*
 * Supplies KeyModule's true flag to Dagger through one shared, stateless instance. create returns
 * that instance, and get and provide both delegate to KeyModule.provide.
 */
package ru.minevo.ui.favorites;

import dagger.internal.Factory;

public final class FavoriteFolderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FavoriteFolderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FavoriteFolderViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder class delays building the instance until create first reads it.
   */
  private static final class InstanceHolder {
    static final FavoriteFolderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FavoriteFolderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
