/*
 * Declares the hook through which Dagger injects a MinevoService's fields.
 */
package ru.minevo.playback;

public interface MinevoService_GeneratedInjector {
  void injectMinevoService(MinevoService minevoService);
}
