/*
 * Holds the same fully qualified name, which serves as the lazy map key for KeyModule.provide.
 */
package ru.minevo.ui.filebrowser;

public final class FileBrowserViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FileBrowserViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minevo.ui.filebrowser.FileBrowserViewModel";
}
