/*
 * Registers NowPlayingViewModel in two maps keyed by its class. BindsModule exposes the instance
 * as a ViewModel entry, and KeyModule adds true under the same key in a Boolean map to mark the
 * class as present.
 */
package ru.minevo.ui.nowplaying;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NowPlayingViewModel_HiltModules {
  private NowPlayingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract binding: the argument itself is returned as a ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(NowPlayingViewModel.class)
    public abstract ViewModel binds(NowPlayingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NowPlayingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
