/*
 * Builds UsbDescriptorDiagnostics with its no-argument constructor; get() delegates to
 * newInstance, so each call yields a new object.
 */
package ru.minevo.data;

import dagger.internal.Factory;

public final class UsbDescriptorDiagnostics_Factory implements Factory<UsbDescriptorDiagnostics> {
  @Override
  public UsbDescriptorDiagnostics get() {
    return newInstance();
  }

  /**
   * Returns the single holder instance instead of allocating, because the factory has no fields.
   */
  public static UsbDescriptorDiagnostics_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UsbDescriptorDiagnostics newInstance() {
    return new UsbDescriptorDiagnostics();
  }

  private static final class InstanceHolder {
    static final UsbDescriptorDiagnostics_Factory INSTANCE = new UsbDescriptorDiagnostics_Factory();
  }
}
