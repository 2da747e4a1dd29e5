/*
 * Assembles a DiagnosticsCollector from eight dependencies: the audio engine, the playback
 * controller, the USB DAC and audio-settings repositories, the session event log, the DSD device
 * database, the USB descriptor diagnostics and an app Context. create() keeps one provider per
 * dependency. get() resolves them all and passes the results to newInstance, which calls the
 * constructor directly. Nothing is resolved until get() runs, so the factory can exist before any
 * of its dependencies do.
 */
package ru.minevo.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.audioengine.AudioEngine;
import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.UsbDacRepository;
import ru.minevo.ui.player.PlaybackController;

public final class DiagnosticsCollector_Factory implements Factory<DiagnosticsCollector> {
  /**
   * Providers are kept rather than instances, so each lookup waits until get() and is repeated on
   * every call.
   */
  private final Provider<AudioEngine> engineProvider;

  private final Provider<PlaybackController> playbackControllerProvider;

  private final Provider<UsbDacRepository> usbDacRepoProvider;

  private final Provider<AudioSettingsRepository> audioSettingsProvider;

  private final Provider<SessionEventLog> sessionEventLogProvider;

  private final Provider<DsdDeviceDatabase> dsdDeviceDbProvider;

  private final Provider<UsbDescriptorDiagnostics> usbDescriptorDiagnosticsProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Private, so instances come only through create(); each argument is stored unchanged and is not
   * checked for null here.
   */
  private DiagnosticsCollector_Factory(Provider<AudioEngine> engineProvider,
      Provider<PlaybackController> playbackControllerProvider,
      Provider<UsbDacRepository> usbDacRepoProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<SessionEventLog> sessionEventLogProvider,
      Provider<DsdDeviceDatabase> dsdDeviceDbProvider,
      Provider<UsbDescriptorDiagnostics> usbDescriptorDiagnosticsProvider,
      Provider<Context> appContextProvider) {
    this.engineProvider = engineProvider;
    this.playbackControllerProvider = playbackControllerProvider;
    this.usbDacRepoProvider = usbDacRepoProvider;
    this.audioSettingsProvider = audioSettingsProvider;
    this.sessionEventLogProvider = sessionEventLogProvider;
    this.dsdDeviceDbProvider = dsdDeviceDbProvider;
    this.usbDescriptorDiagnosticsProvider = usbDescriptorDiagnosticsProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public DiagnosticsCollector get() {
    // Calls every provider's get() in the order of the constructor parameters and builds a new
    // DiagnosticsCollector each time; an exception from any provider propagates before
    // construction begins.
    return newInstance(engineProvider.get(), playbackControllerProvider.get(), usbDacRepoProvider.get(), audioSettingsProvider.get(), sessionEventLogProvider.get(), dsdDeviceDbProvider.get(), usbDescriptorDiagnosticsProvider.get(), appContextProvider.get());
  }

  public static DiagnosticsCollector_Factory create(Provider<AudioEngine> engineProvider,
      Provider<PlaybackController> playbackControllerProvider,
      Provider<UsbDacRepository> usbDacRepoProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<SessionEventLog> sessionEventLogProvider,
      Provider<DsdDeviceDatabase> dsdDeviceDbProvider,
      Provider<UsbDescriptorDiagnostics> usbDescriptorDiagnosticsProvider,
      Provider<Context> appContextProvider) {
    return new DiagnosticsCollector_Factory(engineProvider, playbackControllerProvider, usbDacRepoProvider, audioSettingsProvider, sessionEventLogProvider, dsdDeviceDbProvider, usbDescriptorDiagnosticsProvider, appContextProvider);
  }

  /**
   * Takes ready instances and forwards them by position to the DiagnosticsCollector constructor;
   * get() goes through it, so the construction call lives in one place.
   */
  public static DiagnosticsCollector newInstance(AudioEngine engine,
      PlaybackController playbackController, UsbDacRepository usbDacRepo,
      AudioSettingsRepository audioSettings, SessionEventLog sessionEventLog,
      DsdDeviceDatabase dsdDeviceDb, UsbDescriptorDiagnostics usbDescriptorDiagnostics,
      Context appContext) {
    return new DiagnosticsCollector(engine, playbackController, usbDacRepo, audioSettings, sessionEventLog, dsdDeviceDb, usbDescriptorDiagnostics, appContext);
  }
}
