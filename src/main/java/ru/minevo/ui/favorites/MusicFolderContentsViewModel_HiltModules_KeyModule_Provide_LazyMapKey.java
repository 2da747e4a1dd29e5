/*
 * Holds the same class-name string key and typed field as the BindsModule key, here for the
 * KeyModule entry.
 */
package ru.minevo.ui.favorites;

public final class MusicFolderContentsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.favorites.MusicFolderContentsViewModel";

  static MusicFolderContentsViewModel keepFieldType;
}
