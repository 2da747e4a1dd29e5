/*
 * Supplies the KeyModule entry as a Boolean through one shared factory. create returns the
 * holder's instance, and get boxes the true that KeyModule.provide returns.
 */
package ru.minevo.ui.radio;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class RadioViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RadioViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RadioViewModel_HiltModules.KeyModule.provide();
  }

  // The JVM creates INSTANCE once, the first time create reads this holder.
  private static final class InstanceHolder {
    static final RadioViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RadioViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
