/*
 * Registers MusicFolderContentsViewModel under its class key in two Dagger map bindings:
 * BindsModule maps the key to the view model, and KeyModule maps it to a flag.
 */
package ru.minevo.ui.favorites;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MusicFolderContentsViewModel_HiltModules {
  private MusicFolderContentsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MusicFolderContentsViewModel.class)
    public abstract ViewModel binds(MusicFolderContentsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MusicFolderContentsViewModel.class)
    public static boolean provide() {
      // This is always true, so the entry exists whenever this module is installed.
      return true;
    }
  }
}
