/*
 * Holds the same class-name string key and typed field as the BindsModule key, here for the
 * KeyModule entry.
 */
package ru.minevo.ui.favorites;

public final class FavoriteFolderViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.favorites.FavoriteFolderViewModel";

  static FavoriteFolderViewModel keepFieldType;
}
