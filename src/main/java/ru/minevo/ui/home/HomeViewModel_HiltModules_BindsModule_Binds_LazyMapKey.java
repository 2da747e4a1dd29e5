/*
 * String map key naming HomeViewModel for BindsModule.binds, and it must match the class name.
 */
package ru.minevo.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minevo.ui.home.HomeViewModel";
}
