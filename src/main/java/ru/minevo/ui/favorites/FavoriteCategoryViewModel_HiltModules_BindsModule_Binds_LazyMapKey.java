/*
 * Holds the class-name string that matches FavoriteCategoryViewModel's lazy map key for the
 * BindsModule binding.
 */
package ru.minevo.ui.favorites;

public final class FavoriteCategoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.favorites.FavoriteCategoryViewModel";

  @SuppressWarnings("unused")
  static FavoriteCategoryViewModel keepFieldType;
}
