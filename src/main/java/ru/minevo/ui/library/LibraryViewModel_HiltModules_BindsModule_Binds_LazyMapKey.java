/*
 * String map key naming LibraryViewModel for BindsModule.binds, and it must equal the class name.
 */
package ru.minevo.ui.library;

public final class LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LibraryViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minevo.ui.library.LibraryViewModel";
}
