package ru.minevo.ui.usb;

/**
 * Holds the class name used as the lazy map key.
 */
public final class UsbDacPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must stay equal to UsbDacPickerViewModel's fully qualified class name.
   */
  public static String lazyClassKeyName = "ru.minevo.ui.usb.UsbDacPickerViewModel";

  static UsbDacPickerViewModel keepFieldType;
}
