/*
 * Fills the controller field of an existing MinevoService from a PlaybackController provider. Each
 * injectMembers call fetches one controller and writes it straight into the field.
 */
package ru.minevo.playback;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.minevo.ui.player.PlaybackController;

public final class MinevoService_MembersInjector implements MembersInjector<MinevoService> {
  private final Provider<PlaybackController> controllerProvider;

  private MinevoService_MembersInjector(Provider<PlaybackController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public void injectMembers(MinevoService instance) {
    injectController(instance, controllerProvider.get());
  }

  public static MembersInjector<MinevoService> create(
      Provider<PlaybackController> controllerProvider) {
    return new MinevoService_MembersInjector(controllerProvider);
  }

  public static void injectController(MinevoService instance, PlaybackController controller) {
    // This is a direct field write, so controller must be visible from this package. Calling it
    // again replaces the previous controller.
    instance.controller = controller;
  }
}
