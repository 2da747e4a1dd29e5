/*
 * Holds the class-name string that matches DlnaViewModel's lazy map key for the BindsModule
 * binding.
 */
package ru.minevo.ui.dlna;

public final class DlnaViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.dlna.DlnaViewModel";

  @SuppressWarnings("unused")
  static DlnaViewModel keepFieldType;
}
