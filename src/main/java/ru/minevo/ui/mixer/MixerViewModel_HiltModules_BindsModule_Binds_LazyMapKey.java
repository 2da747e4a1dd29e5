/*
 * Holds the key string, which must equal MixerViewModel's fully qualified name.
 */
package ru.minevo.ui.mixer;

public final class MixerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MixerViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minevo.ui.mixer.MixerViewModel";
}
