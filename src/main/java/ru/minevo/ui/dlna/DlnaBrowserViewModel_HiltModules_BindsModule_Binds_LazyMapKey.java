/*
 * Holds the class-name string that matches DlnaBrowserViewModel's lazy map key for the BindsModule
 * binding.
 */
package ru.minevo.ui.dlna;

public final class DlnaBrowserViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.dlna.DlnaBrowserViewModel";

  @SuppressWarnings("unused")
  static DlnaBrowserViewModel keepFieldType;
}
