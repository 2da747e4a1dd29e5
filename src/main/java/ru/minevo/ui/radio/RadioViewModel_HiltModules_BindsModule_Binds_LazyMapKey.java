/*
 * Key string that must equal RadioViewModel's fully qualified name.
 */
package ru.minevo.ui.radio;

public final class RadioViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RadioViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minevo.ui.radio.RadioViewModel";
}
