/*
 * Holds the same string key and typed field as the BindsModule key, for the KeyModule entry.
 */
package ru.minevo.ui.favorites;

public final class FavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.favorites.FavoritesViewModel";

  static FavoritesViewModel keepFieldType;
}
