package ru.minevo.ui.source;

/**
 * Holds the class name used as the lazy map key.
 */
public final class SourcePickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must stay equal to SourcePickerViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "ru.minevo.ui.source.SourcePickerViewModel";

  static SourcePickerViewModel keepFieldType;
}
