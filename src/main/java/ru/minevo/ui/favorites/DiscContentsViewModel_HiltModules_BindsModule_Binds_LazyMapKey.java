/*
 * Holds the class-name string that matches DiscContentsViewModel's lazy map key for the
 * BindsModule binding.
 */
package ru.minevo.ui.favorites;

public final class DiscContentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.favorites.DiscContentsViewModel";

  @SuppressWarnings("unused")
  static DiscContentsViewModel keepFieldType;
}
