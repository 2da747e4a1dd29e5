/*
 * Holds MusicFolderContentsViewModel's class name as a string key, plus a field typed to that
 * class.
 */
package ru.minevo.ui.favorites;

public final class MusicFolderContentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.favorites.MusicFolderContentsViewModel";

  static MusicFolderContentsViewModel keepFieldType;
}
