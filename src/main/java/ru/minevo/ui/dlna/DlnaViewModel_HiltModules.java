/*
 * Registers DlnaViewModel with Dagger map multibindings under a lazy class key. BindsModule adds
 * the view model as a ViewModel value, and KeyModule adds a Boolean entry under the same key.
 */
package ru.minevo.ui.dlna;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DlnaViewModel_HiltModules {
  private DlnaViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DlnaViewModel.class)
    public abstract ViewModel binds(DlnaViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns the constant true, so only the presence of the key carries meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(DlnaViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
