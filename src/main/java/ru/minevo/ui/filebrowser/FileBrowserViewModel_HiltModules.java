/*
 * Registers FileBrowserViewModel in Hilt's view-model maps. BindsModule maps its lazy class key to
 * the injected instance, typed as ViewModel. KeyModule maps the same key to true, which lists the
 * class as injectable.
 */
package ru.minevo.ui.filebrowser;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FileBrowserViewModel_HiltModules {
  private FileBrowserViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FileBrowserViewModel.class)
    public abstract ViewModel binds(FileBrowserViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FileBrowserViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
