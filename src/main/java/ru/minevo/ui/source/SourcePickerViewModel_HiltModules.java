/*
 * Registers SourcePickerViewModel under its class as a lazy Dagger map key in two maps: KeyModule
 * maps it to true, and BindsModule maps it to the view model itself, typed as ViewModel.
 */
package ru.minevo.ui.source;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SourcePickerViewModel_HiltModules {
  private SourcePickerViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SourcePickerViewModel.class)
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
    @LazyClassKey(SourcePickerViewModel.class)
    public abstract ViewModel binds(SourcePickerViewModel viewModel);
  }
}
