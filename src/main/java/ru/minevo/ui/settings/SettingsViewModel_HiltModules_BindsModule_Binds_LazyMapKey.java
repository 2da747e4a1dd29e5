/*
 * The key string here must match SettingsViewModel's fully qualified class name exactly.
 */
package ru.minevo.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minevo.ui.settings.SettingsViewModel";
}
