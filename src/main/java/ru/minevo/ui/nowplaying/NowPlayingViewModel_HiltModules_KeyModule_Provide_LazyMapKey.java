/*
 * Same key string as the binds holder, used by the KeyModule map entry.
 */
package ru.minevo.ui.nowplaying;

public final class NowPlayingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NowPlayingViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minevo.ui.nowplaying.NowPlayingViewModel";
}
