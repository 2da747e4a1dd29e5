/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>; get() boxes its true result. The factory
 * has no state, so create() returns one shared instance, which the nested holder class builds on
 * first use.
 */
package ru.minevo.ui.source;

import dagger.internal.Factory;

public final class SourcePickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SourcePickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SourcePickerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SourcePickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SourcePickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
