/*
 * Exposes KeyModule.provide() as a Dagger Factory<Boolean>, boxing its true result in get(). Being
 * stateless, it is shared: create() returns the single instance held by the nested class, built
 * when first used.
 */
package ru.minevo.ui.usb;

import dagger.internal.Factory;

public final class UsbDacPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UsbDacPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UsbDacPickerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final UsbDacPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UsbDacPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
