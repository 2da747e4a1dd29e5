/*
 * Holds the class-name string that matches EqualizerViewModel's lazy map key for the KeyModule
 * entry, given as a plain string.
 */
package ru.minevo.ui.equalizer;

public final class EqualizerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.minevo.ui.equalizer.EqualizerViewModel";

  @SuppressWarnings("unused")
  static EqualizerViewModel keepFieldType;
}
