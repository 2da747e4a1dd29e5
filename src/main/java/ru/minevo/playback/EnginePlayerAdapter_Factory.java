/*
 * Assembles EnginePlayerAdapter for Dagger from eighteen dependencies: the audio engine,
 * music-source browsing and repository, SMB pooling, audio settings, artwork cache, track
 * metadata, favorites, playback session, USB DAC management, device monitoring, casting, sleep
 * timer, event log, DSD device data, USB descriptor diagnostics, SACD metadata and the app
 * Context. create stores eighteen providers, and get pulls one value from each and passes them to
 * newInstance, which calls the adapter constructor directly. Nothing is resolved until get is
 * called, and each get asks every provider again. The argument order is the same in the
 * constructor, create, get and newInstance.
 */
package ru.minevo.playback;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minevo.audioengine.AudioEngine;
import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.CastingRepository;
import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.PlaybackSessionRepository;
import ru.minevo.core.repository.SacdMetadataProvider;
import ru.minevo.core.repository.TrackMetadataProvider;
import ru.minevo.data.DsdDeviceDatabase;
import ru.minevo.data.SessionEventLog;
import ru.minevo.data.UsbDescriptorDiagnostics;
import ru.minevo.data.source.SmbConnectionPool;
import ru.minevo.usb.UsbDacManager;

public final class EnginePlayerAdapter_Factory implements Factory<EnginePlayerAdapter> {
  /**
   * All eighteen provider fields are set once in the constructor, never reassigned, and read only
   * inside get.
   */
  private final Provider<AudioEngine> engineProvider;

  private final Provider<MusicSourceBrowser> sourceBrowserProvider;

  private final Provider<SmbConnectionPool> smbPoolProvider;

  private final Provider<MusicSourceRepository> sourceRepositoryProvider;

  private final Provider<AudioSettingsRepository> audioSettingsProvider;

  private final Provider<ArtworkLruCache> artworkCacheProvider;

  private final Provider<TrackMetadataProvider> metadataProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<PlaybackSessionRepository> playbackSessionProvider;

  private final Provider<UsbDacManager> usbDacManagerProvider;

  /**
   * This provider may be backed by AudioDeviceMonitor_Factory, which itself pulls a Context and a
   * UsbDacRepository on each get.
   */
  private final Provider<AudioDeviceMonitor> audioDeviceMonitorProvider;

  private final Provider<CastingRepository> castingRepositoryProvider;

  /**
   * This provider may be backed by SleepTimerManager_Factory, which needs only a Context.
   */
  private final Provider<SleepTimerManager> sleepTimerProvider;

  private final Provider<SessionEventLog> sessionEventLogProvider;

  private final Provider<DsdDeviceDatabase> dsdDeviceDbProvider;

  private final Provider<UsbDescriptorDiagnostics> usbDescriptorDiagnosticsProvider;

  private final Provider<SacdMetadataProvider> sacdMetaProvider;

  /**
   * The Context comes last, both here and in every parameter list below.
   */
  private final Provider<Context> appContextProvider;

  /**
   * Private, so instances come only through create.
   */
  private EnginePlayerAdapter_Factory(Provider<AudioEngine> engineProvider,
      Provider<MusicSourceBrowser> sourceBrowserProvider, Provider<SmbConnectionPool> smbPoolProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<ArtworkLruCache> artworkCacheProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackSessionRepository> playbackSessionProvider,
      Provider<UsbDacManager> usbDacManagerProvider,
      Provider<AudioDeviceMonitor> audioDeviceMonitorProvider,
      Provider<CastingRepository> castingRepositoryProvider,
      Provider<SleepTimerManager> sleepTimerProvider,
      Provider<SessionEventLog> sessionEventLogProvider,
      Provider<DsdDeviceDatabase> dsdDeviceDbProvider,
      Provider<UsbDescriptorDiagnostics> usbDescriptorDiagnosticsProvider,
      Provider<SacdMetadataProvider> sacdMetaProvider, Provider<Context> appContextProvider) {
    // Plain assignments with no null checks, so a null provider shows up only later, as a
    // NullPointerException inside get.
    this.engineProvider = engineProvider;
    this.sourceBrowserProvider = sourceBrowserProvider;
    this.smbPoolProvider = smbPoolProvider;
    this.sourceRepositoryProvider = sourceRepositoryProvider;
    this.audioSettingsProvider = audioSettingsProvider;
    this.artworkCacheProvider = artworkCacheProvider;
    this.metadataProvider = metadataProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.playbackSessionProvider = playbackSessionProvider;
    this.usbDacManagerProvider = usbDacManagerProvider;
    this.audioDeviceMonitorProvider = audioDeviceMonitorProvider;
    this.castingRepositoryProvider = castingRepositoryProvider;
    this.sleepTimerProvider = sleepTimerProvider;
    this.sessionEventLogProvider = sessionEventLogProvider;
    this.dsdDeviceDbProvider = dsdDeviceDbProvider;
    this.usbDescriptorDiagnosticsProvider = usbDescriptorDiagnosticsProvider;
    this.sacdMetaProvider = sacdMetaProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public EnginePlayerAdapter get() {
    // Java evaluates these provider calls left to right, so each dependency is obtained before the
    // next one in the list. Every call to get repeats all eighteen lookups.
    return newInstance(engineProvider.get(), sourceBrowserProvider.get(), smbPoolProvider.get(), sourceRepositoryProvider.get(), audioSettingsProvider.get(), artworkCacheProvider.get(), metadataProvider.get(), favoritesRepositoryProvider.get(), playbackSessionProvider.get(), usbDacManagerProvider.get(), audioDeviceMonitorProvider.get(), castingRepositoryProvider.get(), sleepTimerProvider.get(), sessionEventLogProvider.get(), dsdDeviceDbProvider.get(), usbDescriptorDiagnosticsProvider.get(), sacdMetaProvider.get(), appContextProvider.get());
  }

  /**
   * Returns a new factory on every call, unlike ArtworkLruCache_Factory.create, which hands back
   * one shared object.
   */
  public static EnginePlayerAdapter_Factory create(Provider<AudioEngine> engineProvider,
      Provider<MusicSourceBrowser> sourceBrowserProvider, Provider<SmbConnectionPool> smbPoolProvider,
      Provider<MusicSourceRepository> sourceRepositoryProvider,
      Provider<AudioSettingsRepository> audioSettingsProvider,
      Provider<ArtworkLruCache> artworkCacheProvider,
      Provider<TrackMetadataProvider> metadataProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<PlaybackSessionRepository> playbackSessionProvider,
      Provider<UsbDacManager> usbDacManagerProvider,
      Provider<AudioDeviceMonitor> audioDeviceMonitorProvider,
      Provider<CastingRepository> castingRepositoryProvider,
      Provider<SleepTimerManager> sleepTimerProvider,
      Provider<SessionEventLog> sessionEventLogProvider,
      Provider<DsdDeviceDatabase> dsdDeviceDbProvider,
      Provider<UsbDescriptorDiagnostics> usbDescriptorDiagnosticsProvider,
      Provider<SacdMetadataProvider> sacdMetaProvider, Provider<Context> appContextProvider) {
    return new EnginePlayerAdapter_Factory(engineProvider, sourceBrowserProvider, smbPoolProvider, sourceRepositoryProvider, audioSettingsProvider, artworkCacheProvider, metadataProvider, favoritesRepositoryProvider, playbackSessionProvider, usbDacManagerProvider, audioDeviceMonitorProvider, castingRepositoryProvider, sleepTimerProvider, sessionEventLogProvider, dsdDeviceDbProvider, usbDescriptorDiagnosticsProvider, sacdMetaProvider, appContextProvider);
  }

  /**
   * Skips the providers so a caller that already holds all eighteen objects can build the adapter
   * itself. The arguments reach the constructor unchanged and in the same order.
   */
  public static EnginePlayerAdapter newInstance(AudioEngine engine, MusicSourceBrowser sourceBrowser,
      SmbConnectionPool smbPool, MusicSourceRepository sourceRepository,
      AudioSettingsRepository audioSettings, ArtworkLruCache artworkCache,
      TrackMetadataProvider metadataProvider, FavoritesRepository favoritesRepository,
      PlaybackSessionRepository playbackSession, UsbDacManager usbDacManager,
      AudioDeviceMonitor audioDeviceMonitor, CastingRepository castingRepository,
      SleepTimerManager sleepTimer, SessionEventLog sessionEventLog, DsdDeviceDatabase dsdDeviceDb,
      UsbDescriptorDiagnostics usbDescriptorDiagnostics, SacdMetadataProvider sacdMetaProvider,
      Context appContext) {
    return new EnginePlayerAdapter(engine, sourceBrowser, smbPool, sourceRepository, audioSettings, artworkCache, metadataProvider, favoritesRepository, playbackSession, usbDacManager, audioDeviceMonitor, castingRepository, sleepTimer, sessionEventLog, dsdDeviceDb, usbDescriptorDiagnostics, sacdMetaProvider, appContext);
  }
}
