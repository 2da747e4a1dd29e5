package ru.minevo.ui.wifi;

/**
 * Holds the class name used as the lazy map key.
 */
public final class WifiViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must stay equal to WifiViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "ru.minevo.ui.wifi.WifiViewModel";

  static WifiViewModel keepFieldType;
}
