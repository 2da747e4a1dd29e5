/*
 * Lists UsbDacPickerViewModel in two Dagger maps keyed lazily by its class: KeyModule puts true
 * under the key, and BindsModule puts the view model, seen as a ViewModel, under the same key.
 */
package ru.minevo.ui.usb;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UsbDacPickerViewModel_HiltModules {
  private UsbDacPickerViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UsbDacPickerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UsbDacPickerViewModel.class)
    public abstract ViewModel binds(UsbDacPickerViewModel viewModel);
  }
}
