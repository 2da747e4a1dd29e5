/*
 * Builds and holds the app's object graph. The constructor wires one memoized provider per
 * singleton, and the nested retained, activity, ViewModel and service components read those same
 * fields through the enclosing instance instead of holding copies. Every factory receives
 * providers rather than instances, so an object is created only when something first calls get(),
 * and every later consumer then shares it. Requests pass downward: the retained component yields
 * an activity builder, the activity component yields the ViewModel key set and builder, and each
 * ViewModel component yields a map of ViewModel factories. Services get their builder straight
 * from this component, and two entry points hand audio settings and the playback controller to
 * code that is not injected.
 */
package ru.minevo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Provider;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import okhttp3.OkHttpClient;
import ru.minevo.audioengine.AudioEngine;
import ru.minevo.audioengine.AudioEngineModule_ProvideAudioEngineFactory;
import ru.minevo.core.repository.AudioSettingsRepository;
import ru.minevo.core.repository.CacheManager;
import ru.minevo.core.repository.CastingRepository;
import ru.minevo.core.repository.DiagnosticsRepository;
import ru.minevo.core.repository.DlnaRepository;
import ru.minevo.core.repository.FavoritesRepository;
import ru.minevo.core.repository.MusicSourceBrowser;
import ru.minevo.core.repository.MusicSourceRepository;
import ru.minevo.core.repository.PlaybackSessionRepository;
import ru.minevo.core.repository.RadioStationRepository;
import ru.minevo.core.repository.SacdMetadataProvider;
import ru.minevo.core.repository.TrackMetadataProvider;
import ru.minevo.core.repository.UsbDacRepository;
import ru.minevo.data.CacheManagerImpl;
import ru.minevo.data.CacheManagerImpl_Factory;
import ru.minevo.data.DiagnosticsCollector;
import ru.minevo.data.DiagnosticsCollector_Factory;
import ru.minevo.data.DsdDeviceDatabase;
import ru.minevo.data.DsdDeviceDatabase_Factory;
import ru.minevo.data.SacdMetadataProviderImpl;
import ru.minevo.data.SacdMetadataProviderImpl_Factory;
import ru.minevo.data.SessionEventLog;
import ru.minevo.data.SessionEventLog_Factory;
import ru.minevo.data.UsbDescriptorDiagnostics;
import ru.minevo.data.UsbDescriptorDiagnostics_Factory;
import ru.minevo.data.casting.CastingRepositoryImpl;
import ru.minevo.data.casting.CastingRepositoryImpl_Factory;
import ru.minevo.data.casting.GoogleCastCapability;
import ru.minevo.data.casting.GoogleCastCapability_Factory;
import ru.minevo.data.casting.ProxySourceResolver;
import ru.minevo.data.casting.ProxySourceResolver_Factory;
import ru.minevo.data.dlna.DlnaRepositoryImpl;
import ru.minevo.data.dlna.DlnaRepositoryImpl_Factory;
import ru.minevo.data.radio.RadioStationRepositoryImpl;
import ru.minevo.data.radio.RadioStationRepositoryImpl_Factory;
import ru.minevo.data.source.AudioSettingsStore;
import ru.minevo.data.source.AudioSettingsStore_Factory;
import ru.minevo.data.source.FavoritesStore;
import ru.minevo.data.source.FavoritesStore_Factory;
import ru.minevo.data.source.MusicSourceBrowserRouter;
import ru.minevo.data.source.MusicSourceBrowserRouter_Factory;
import ru.minevo.data.source.MusicSourceStore;
import ru.minevo.data.source.MusicSourceStore_Factory;
import ru.minevo.data.source.PlaybackSessionStore;
import ru.minevo.data.source.PlaybackSessionStore_Factory;
import ru.minevo.data.source.SafSourceBrowser;
import ru.minevo.data.source.SafSourceBrowser_Factory;
import ru.minevo.data.source.SmbConnectionPool;
import ru.minevo.data.source.SmbConnectionPool_Factory;
import ru.minevo.data.source.SmbSourceBrowser;
import ru.minevo.data.source.SmbSourceBrowser_Factory;
import ru.minevo.data.source.TrackMetadataReaderImpl;
import ru.minevo.data.source.TrackMetadataReaderImpl_Factory;
import ru.minevo.playback.ArtworkLruCache;
import ru.minevo.playback.ArtworkLruCache_Factory;
import ru.minevo.playback.AudioDeviceMonitor;
import ru.minevo.playback.AudioDeviceMonitor_Factory;
import ru.minevo.playback.EnginePlayerAdapter;
import ru.minevo.playback.EnginePlayerAdapter_Factory;
import ru.minevo.playback.SleepTimerManager;
import ru.minevo.playback.SleepTimerManager_Factory;
import ru.minevo.ui.favorites.FolderArtworkResolver;
import ru.minevo.ui.favorites.FolderArtworkResolver_Factory;
import ru.minevo.ui.favorites.SacdMetadataScanner;
import ru.minevo.ui.favorites.SacdMetadataScanner_Factory;
import ru.minevo.usb.UsbDacManager;
import ru.minevo.usb.UsbDacManager_Factory;
import ru.minevo.playback.MinevoService;
import ru.minevo.playback.MinevoService_GeneratedInjector;
import ru.minevo.playback.MinevoService_MembersInjector;
import ru.minevo.ui.player.PlaybackController;
import ru.minevo.ui.player.PlaybackControllerEntryPoint;
import ru.minevo.ui.theme.AudioSettingsEntryPoint;
import ru.minevo.ui.dlna.DlnaBrowserViewModel;
import ru.minevo.ui.dlna.DlnaBrowserViewModel_Factory;
import ru.minevo.ui.dlna.DlnaBrowserViewModel_HiltModules;
import ru.minevo.ui.dlna.DlnaBrowserViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.dlna.DlnaBrowserViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.dlna.DlnaViewModel;
import ru.minevo.ui.dlna.DlnaViewModel_Factory;
import ru.minevo.ui.dlna.DlnaViewModel_HiltModules;
import ru.minevo.ui.dlna.DlnaViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.dlna.DlnaViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.equalizer.EqualizerViewModel;
import ru.minevo.ui.equalizer.EqualizerViewModel_Factory;
import ru.minevo.ui.equalizer.EqualizerViewModel_HiltModules;
import ru.minevo.ui.equalizer.EqualizerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.equalizer.EqualizerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.favorites.DiscContentsViewModel;
import ru.minevo.ui.favorites.DiscContentsViewModel_Factory;
import ru.minevo.ui.favorites.DiscContentsViewModel_HiltModules;
import ru.minevo.ui.favorites.DiscContentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.favorites.DiscContentsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.favorites.FavoriteCategoryViewModel;
import ru.minevo.ui.favorites.FavoriteCategoryViewModel_Factory;
import ru.minevo.ui.favorites.FavoriteCategoryViewModel_HiltModules;
import ru.minevo.ui.favorites.FavoriteCategoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.favorites.FavoriteCategoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.favorites.FavoriteFolderViewModel;
import ru.minevo.ui.favorites.FavoriteFolderViewModel_Factory;
import ru.minevo.ui.favorites.FavoriteFolderViewModel_HiltModules;
import ru.minevo.ui.favorites.FavoriteFolderViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.favorites.FavoriteFolderViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.favorites.FavoritesViewModel;
import ru.minevo.ui.favorites.FavoritesViewModel_Factory;
import ru.minevo.ui.favorites.FavoritesViewModel_HiltModules;
import ru.minevo.ui.favorites.FavoritesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.favorites.FavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.favorites.MusicFolderContentsViewModel;
import ru.minevo.ui.favorites.MusicFolderContentsViewModel_Factory;
import ru.minevo.ui.favorites.MusicFolderContentsViewModel_HiltModules;
import ru.minevo.ui.favorites.MusicFolderContentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.favorites.MusicFolderContentsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.filebrowser.FileBrowserViewModel;
import ru.minevo.ui.filebrowser.FileBrowserViewModel_Factory;
import ru.minevo.ui.filebrowser.FileBrowserViewModel_HiltModules;
import ru.minevo.ui.filebrowser.FileBrowserViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.filebrowser.FileBrowserViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.home.HomeViewModel;
import ru.minevo.ui.home.HomeViewModel_Factory;
import ru.minevo.ui.home.HomeViewModel_HiltModules;
import ru.minevo.ui.home.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.home.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.library.LibraryViewModel;
import ru.minevo.ui.library.LibraryViewModel_Factory;
import ru.minevo.ui.library.LibraryViewModel_HiltModules;
import ru.minevo.ui.library.LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.library.LibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.mixer.MixerViewModel;
import ru.minevo.ui.mixer.MixerViewModel_Factory;
import ru.minevo.ui.mixer.MixerViewModel_HiltModules;
import ru.minevo.ui.mixer.MixerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.mixer.MixerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.nowplaying.NowPlayingViewModel;
import ru.minevo.ui.nowplaying.NowPlayingViewModel_Factory;
import ru.minevo.ui.nowplaying.NowPlayingViewModel_HiltModules;
import ru.minevo.ui.nowplaying.NowPlayingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.nowplaying.NowPlayingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.radio.RadioViewModel;
import ru.minevo.ui.radio.RadioViewModel_Factory;
import ru.minevo.ui.radio.RadioViewModel_HiltModules;
import ru.minevo.ui.radio.RadioViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.radio.RadioViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.settings.SettingsViewModel;
import ru.minevo.ui.settings.SettingsViewModel_Factory;
import ru.minevo.ui.settings.SettingsViewModel_HiltModules;
import ru.minevo.ui.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.source.SourcePickerViewModel;
import ru.minevo.ui.source.SourcePickerViewModel_Factory;
import ru.minevo.ui.source.SourcePickerViewModel_HiltModules;
import ru.minevo.ui.source.SourcePickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.source.SourcePickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.usb.UsbDacPickerViewModel;
import ru.minevo.ui.usb.UsbDacPickerViewModel_Factory;
import ru.minevo.ui.usb.UsbDacPickerViewModel_HiltModules;
import ru.minevo.ui.usb.UsbDacPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.usb.UsbDacPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.minevo.ui.wifi.WifiViewModel;
import ru.minevo.ui.wifi.WifiViewModel_Factory;
import ru.minevo.ui.wifi.WifiViewModel_HiltModules;
import ru.minevo.ui.wifi.WifiViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.minevo.ui.wifi.WifiViewModel_HiltModules_KeyModule_Provide_LazyMapKey;

/**
 * The app's singleton component with its retained, activity, ViewModel and service components, written by hand in
 * the form Hilt's processor would generate it (no annotation processor runs in this build). Every binding comes
 * from the committed factories and Hilt modules; AppBindingsModule's bindings are the casts in {@link #bind}.
 */
public final class DaggerMinevoApp_HiltComponents_SingletonC implements GeneratedComponent,
    AudioSettingsEntryPoint, PlaybackControllerEntryPoint,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    ServiceComponentManager.ServiceComponentBuilderEntryPoint {
  /**
   * Wraps the Application given to the constructor, so every Context injected anywhere in this
   * graph is the application object itself and never an activity.
   */
  private final Provider<Context> contextProvider;
  /**
   * Holds the same object as contextProvider under its own type. LibraryViewModel and
   * SourcePickerViewModel ask for Application rather than Context, so both providers are needed.
   */
  private final Provider<Application> applicationProvider;
  /**
   * One client is shared by DlnaRepositoryImpl and RadioStationRepositoryImpl, the only two
   * consumers wired here.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<AudioEngine> audioEngineProvider;
  private final Provider<ArtworkLruCache> artworkLruCacheProvider;
  /**
   * This pool is shared by SmbSourceBrowser, MusicSourceStore, ProxySourceResolver and
   * EnginePlayerAdapter. Because it is memoized, all four work against one pool instance.
   */
  private final Provider<SmbConnectionPool> smbConnectionPoolProvider;
  private final Provider<SessionEventLog> sessionEventLogProvider;
  private final Provider<UsbDescriptorDiagnostics> usbDescriptorDiagnosticsProvider;
  private final Provider<SacdMetadataProviderImpl> sacdMetadataProviderImplProvider;
  /**
   * Refers to the same provider object as sacdMetadataProviderImplProvider, retyped to the
   * interface by bind. Consumers can depend on either type and still share one instance. Every
   * implementation/interface pair below follows this pattern.
   */
  private final Provider<SacdMetadataProvider> sacdMetadataProvider;
  private final Provider<DsdDeviceDatabase> dsdDeviceDatabaseProvider;
  private final Provider<AudioSettingsStore> audioSettingsStoreProvider;
  private final Provider<AudioSettingsRepository> audioSettingsRepositoryProvider;
  private final Provider<FavoritesStore> favoritesStoreProvider;
  private final Provider<FavoritesRepository> favoritesRepositoryProvider;
  private final Provider<PlaybackSessionStore> playbackSessionStoreProvider;
  private final Provider<PlaybackSessionRepository> playbackSessionRepositoryProvider;
  private final Provider<SafSourceBrowser> safSourceBrowserProvider;
  private final Provider<SmbSourceBrowser> smbSourceBrowserProvider;
  private final Provider<MusicSourceStore> musicSourceStoreProvider;
  private final Provider<MusicSourceRepository> musicSourceRepositoryProvider;
  private final Provider<MusicSourceBrowserRouter> musicSourceBrowserRouterProvider;
  private final Provider<MusicSourceBrowser> musicSourceBrowserProvider;
  private final Provider<TrackMetadataReaderImpl> trackMetadataReaderImplProvider;
  private final Provider<TrackMetadataProvider> trackMetadataProvider;
  private final Provider<CacheManagerImpl> cacheManagerImplProvider;
  private final Provider<CacheManager> cacheManagerProvider;
  /**
   * EnginePlayerAdapter takes this concrete provider. AudioDeviceMonitor, DiagnosticsCollector and
   * the Settings and UsbDacPicker ViewModels take the interface field below. All of them receive
   * the same manager object.
   */
  private final Provider<UsbDacManager> usbDacManagerProvider;
  private final Provider<UsbDacRepository> usbDacRepositoryProvider;
  private final Provider<AudioDeviceMonitor> audioDeviceMonitorProvider;
  private final Provider<SleepTimerManager> sleepTimerManagerProvider;
  private final Provider<GoogleCastCapability> googleCastCapabilityProvider;
  private final Provider<ProxySourceResolver> proxySourceResolverProvider;
  private final Provider<CastingRepositoryImpl> castingRepositoryImplProvider;
  private final Provider<CastingRepository> castingRepositoryProvider;
  private final Provider<DlnaRepositoryImpl> dlnaRepositoryImplProvider;
  private final Provider<DlnaRepository> dlnaRepositoryProvider;
  private final Provider<RadioStationRepositoryImpl> radioStationRepositoryImplProvider;
  private final Provider<RadioStationRepository> radioStationRepositoryProvider;
  private final Provider<EnginePlayerAdapter> enginePlayerAdapterProvider;
  /**
   * Aliases enginePlayerAdapterProvider. The service, the entry point, DiagnosticsCollector and
   * most ViewModels therefore all drive the one EnginePlayerAdapter.
   */
  private final Provider<PlaybackController> playbackControllerProvider;
  private final Provider<DiagnosticsCollector> diagnosticsCollectorProvider;
  private final Provider<DiagnosticsRepository> diagnosticsRepositoryProvider;
  private final Provider<SacdMetadataScanner> sacdMetadataScannerProvider;
  private final Provider<FolderArtworkResolver> folderArtworkResolverProvider;

  /**
   * The assignments are ordered so that each provider is assigned before any factory that depends
   * on it. Java's definite-assignment rule rejects reading a final field before it is set, so a
   * reordering that breaks this fails to compile rather than passing null. Nothing is built here:
   * every factory only stores the providers it was given.
   */
  public DaggerMinevoApp_HiltComponents_SingletonC(Application application) {
    applicationProvider = InstanceFactory.create(application);
    // The cast is an upcast. It only chooses the type parameter of the InstanceFactory, and the
    // object is the same Application as above.
    contextProvider = InstanceFactory.create((Context) application);
    // Nothing in the app provides an OkHttpClient: the component holds one plain instance.
    okHttpClientProvider = DoubleCheck.provider(() -> new OkHttpClient());
    // DoubleCheck calls the wrapped factory on the first get(), keeps the result, and returns that
    // same object on every later get(), with locking so concurrent first calls still produce one
    // instance. Each DoubleCheck field below is therefore an app-wide singleton.
    audioEngineProvider = DoubleCheck.provider(AudioEngineModule_ProvideAudioEngineFactory.create());
    artworkLruCacheProvider = DoubleCheck.provider(ArtworkLruCache_Factory.create());
    smbConnectionPoolProvider = DoubleCheck.provider(SmbConnectionPool_Factory.create());
    sessionEventLogProvider = DoubleCheck.provider(SessionEventLog_Factory.create());
    usbDescriptorDiagnosticsProvider = DoubleCheck.provider(UsbDescriptorDiagnostics_Factory.create());
    sacdMetadataProviderImplProvider = DoubleCheck.provider(SacdMetadataProviderImpl_Factory.create());
    // Must follow the line above, because bind only retypes the existing provider. Bound before it
    // is set, this field would hold null.
    sacdMetadataProvider = bind(sacdMetadataProviderImplProvider);
    dsdDeviceDatabaseProvider = DoubleCheck.provider(DsdDeviceDatabase_Factory.create(contextProvider));
    audioSettingsStoreProvider = DoubleCheck.provider(AudioSettingsStore_Factory.create(contextProvider));
    audioSettingsRepositoryProvider = bind(audioSettingsStoreProvider);
    favoritesStoreProvider = DoubleCheck.provider(FavoritesStore_Factory.create(contextProvider));
    favoritesRepositoryProvider = bind(favoritesStoreProvider);
    playbackSessionStoreProvider = DoubleCheck.provider(PlaybackSessionStore_Factory.create(contextProvider));
    playbackSessionRepositoryProvider = bind(playbackSessionStoreProvider);
    safSourceBrowserProvider = DoubleCheck.provider(SafSourceBrowser_Factory.create(contextProvider));
    // The SMB browser is built over the shared pool, so browsing and the other pool users reuse
    // connections from one place.
    smbSourceBrowserProvider = DoubleCheck.provider(SmbSourceBrowser_Factory.create(smbConnectionPoolProvider));
    musicSourceStoreProvider = DoubleCheck.provider(MusicSourceStore_Factory.create(contextProvider, smbConnectionPoolProvider));
    musicSourceRepositoryProvider = bind(musicSourceStoreProvider);
    // The router receives both concrete browsers. Everything that asks for MusicSourceBrowser gets
    // this router, not either browser directly.
    musicSourceBrowserRouterProvider = DoubleCheck.provider(MusicSourceBrowserRouter_Factory.create(safSourceBrowserProvider, smbSourceBrowserProvider));
    musicSourceBrowserProvider = bind(musicSourceBrowserRouterProvider);
    // Metadata reading goes through the router, so it reaches both kinds of source. That is why
    // this must follow the musicSourceBrowserProvider assignment.
    trackMetadataReaderImplProvider = DoubleCheck.provider(TrackMetadataReaderImpl_Factory.create(contextProvider, musicSourceBrowserProvider));
    trackMetadataProvider = bind(trackMetadataReaderImplProvider);
    cacheManagerImplProvider = DoubleCheck.provider(CacheManagerImpl_Factory.create(contextProvider, artworkLruCacheProvider));
    cacheManagerProvider = bind(cacheManagerImplProvider);
    usbDacManagerProvider = DoubleCheck.provider(UsbDacManager_Factory.create(contextProvider));
    usbDacRepositoryProvider = bind(usbDacManagerProvider);
    // The monitor receives the interface provider, which is the same object as
    // usbDacManagerProvider. EnginePlayerAdapter later sees the monitor and the manager working on
    // one shared DAC manager.
    audioDeviceMonitorProvider = DoubleCheck.provider(AudioDeviceMonitor_Factory.create(contextProvider, usbDacRepositoryProvider));
    sleepTimerManagerProvider = DoubleCheck.provider(SleepTimerManager_Factory.create(contextProvider));
    googleCastCapabilityProvider = DoubleCheck.provider(GoogleCastCapability_Factory.create(contextProvider));
    // The resolver needs the source repository, the router and the SMB pool, so it comes after all
    // three. CastingRepositoryImpl on the next line needs the resolver in turn.
    proxySourceResolverProvider = DoubleCheck.provider(ProxySourceResolver_Factory.create(musicSourceRepositoryProvider, musicSourceBrowserProvider, smbConnectionPoolProvider));
    castingRepositoryImplProvider = DoubleCheck.provider(CastingRepositoryImpl_Factory.create(contextProvider, googleCastCapabilityProvider, proxySourceResolverProvider));
    castingRepositoryProvider = bind(castingRepositoryImplProvider);
    // Arguments are positional and follow the factory's create signature: client first, context
    // second. Other factories take context in other positions, so check each signature before
    // editing a call.
    dlnaRepositoryImplProvider = DoubleCheck.provider(DlnaRepositoryImpl_Factory.create(okHttpClientProvider, contextProvider));
    dlnaRepositoryProvider = bind(dlnaRepositoryImplProvider);
    radioStationRepositoryImplProvider = DoubleCheck.provider(RadioStationRepositoryImpl_Factory.create(okHttpClientProvider));
    radioStationRepositoryProvider = bind(radioStationRepositoryImplProvider);
    // This is the widest node in the graph, with eighteen providers passed in the factory's
    // declared order. It must come after every one of them. All are memoized, so the adapter
    // shares the engine, pool, repositories and monitors with every other consumer.
    enginePlayerAdapterProvider = DoubleCheck.provider(EnginePlayerAdapter_Factory.create(audioEngineProvider, musicSourceBrowserProvider, smbConnectionPoolProvider, musicSourceRepositoryProvider, audioSettingsRepositoryProvider, artworkLruCacheProvider, trackMetadataProvider, favoritesRepositoryProvider, playbackSessionRepositoryProvider, usbDacManagerProvider, audioDeviceMonitorProvider, castingRepositoryProvider, sleepTimerManagerProvider, sessionEventLogProvider, dsdDeviceDatabaseProvider, usbDescriptorDiagnosticsProvider, sacdMetadataProvider, contextProvider));
    playbackControllerProvider = bind(enginePlayerAdapterProvider);
    // The collector depends on playbackControllerProvider, so it can only be wired after the alias
    // above. It also takes audioEngineProvider directly, and that is the same engine instance the
    // adapter drives.
    diagnosticsCollectorProvider = DoubleCheck.provider(DiagnosticsCollector_Factory.create(audioEngineProvider, playbackControllerProvider, usbDacRepositoryProvider, audioSettingsRepositoryProvider, sessionEventLogProvider, dsdDeviceDatabaseProvider, usbDescriptorDiagnosticsProvider, contextProvider));
    diagnosticsRepositoryProvider = bind(diagnosticsCollectorProvider);
    // The scanner and the artwork resolver below are singletons consumed only by ViewModel
    // factories. Each ViewModel that uses them therefore sees shared scan and artwork state.
    sacdMetadataScannerProvider = DoubleCheck.provider(SacdMetadataScanner_Factory.create(sacdMetadataProvider, musicSourceRepositoryProvider, musicSourceBrowserProvider, contextProvider));
    folderArtworkResolverProvider = DoubleCheck.provider(FolderArtworkResolver_Factory.create(musicSourceBrowserProvider, trackMetadataProvider, contextProvider));
  }

  /**
   * The cast is unchecked because Java generics are invariant. It holds because a provider of a
   * subtype only ever returns values that are also T.
   */
  @SuppressWarnings("unchecked")
  private static <T> Provider<T> bind(Provider<? extends T> impl) {
    // Returns the same provider object with a wider type and adds no wrapper. A get() through the
    // implementation field or the interface field hits the same DoubleCheck and returns the same
    // instance. The ViewModel map reuses this to retype each ViewModel factory as a provider of
    // ViewModel.
    return (Provider<T>) impl;
  }

  /**
   * Entry point for code outside injection. Each call goes through the memoized provider, so
   * repeated calls return the one AudioSettingsStore.
   */
  @Override
  public AudioSettingsRepository audioSettings() {
    return audioSettingsRepositoryProvider.get();
  }

  /**
   * Returns the EnginePlayerAdapter singleton through the controller alias. The service injection
   * and the ViewModels receive the same object.
   */
  @Override
  public PlaybackController playbackController() {
    return playbackControllerProvider.get();
  }

  /**
   * Each call returns a fresh builder. The SavedStateHandleHolder passed to it is ignored, and
   * build() creates a new ActivityRetainedC that takes nothing from the builder.
   */
  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new ActivityRetainedComponentBuilder() {
      @Override
      public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
        return this;
      }

      @Override
      public ActivityRetainedComponent build() {
        return new ActivityRetainedC();
      }
    };
  }

  /**
   * The Service passed in is ignored. Every service component is the same stateless ServiceC shape
   * reading the singleton fields.
   */
  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    return new ServiceComponentBuilder() {
      @Override
      public ServiceComponentBuilder service(Service service) {
        return this;
      }

      @Override
      public ServiceComponent build() {
        return new ServiceC();
      }
    };
  }

  /**
   * An inner, non-static class, so it reads playbackControllerProvider from the enclosing
   * singleton component. It carries no state of its own.
   */
  private final class ServiceC implements ServiceComponent, GeneratedComponent, MinevoService_GeneratedInjector {
    @Override
    public void injectMinevoService(MinevoService minevoService) {
      // Sets the service's controller field to the shared EnginePlayerAdapter. Every MinevoService
      // instance that is injected gets the same controller object.
      MinevoService_MembersInjector.injectController(minevoService, playbackControllerProvider.get());
    }
  }

  /**
   * Inner class with one field, its lifecycle. It answers lifecycle requests and produces activity
   * builders.
   */
  private final class ActivityRetainedC implements ActivityRetainedComponent, GeneratedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
    /**
     * Memoized per ActivityRetainedC instance, not per app. Each retained component built by the
     * builder above gets its own lifecycle object, but repeated requests on one component return
     * the same one.
     */
    private final Provider<ActivityRetainedLifecycle> lifecycleProvider = DoubleCheck.provider(
        ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.create());

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return lifecycleProvider.get();
    }

    /**
     * Returns a new builder per call. The Activity argument is dropped, so every ActivityC is
     * identical and differs only in identity.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityComponentBuilder() {
        @Override
        public ActivityComponentBuilder activity(Activity activity) {
          return this;
        }

        @Override
        public ActivityComponent build() {
          return new ActivityC();
        }
      };
    }
  }

  /**
   * Supplies the two things the ViewModel factory needs: the set of registered ViewModel keys and
   * a builder for ViewModel components. It keeps no state between calls.
   */
  private final class ActivityC implements ActivityComponent, GeneratedComponent,
      DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint {
    /**
     * Builds a new InternalFactoryFactory on every call, pairing a freshly built key map with a
     * fresh ViewModel builder.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
          getViewModelKeys(), getViewModelComponentBuilder());
    }

    /**
     * Keys are class-name strings rather than Class objects. LazyClassKeyMap looks up a Class by
     * its name, so the eighteen ViewModel classes need not be referenced here as class literals.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // The eighteen names here are the same eighteen used in getHiltViewModelMap. Adding or
      // removing a ViewModel means changing both maps with matching key names.
      Map<String, Boolean> keys = new HashMap<>();
      // Each value comes from the ViewModel's KeyModule. Since this is a HashMap, two entries with
      // the same name would leave only the later one.
      keys.put(DlnaBrowserViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DlnaBrowserViewModel_HiltModules.KeyModule.provide());
      keys.put(DlnaViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DlnaViewModel_HiltModules.KeyModule.provide());
      keys.put(EqualizerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, EqualizerViewModel_HiltModules.KeyModule.provide());
      keys.put(DiscContentsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DiscContentsViewModel_HiltModules.KeyModule.provide());
      keys.put(FavoriteCategoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FavoriteCategoryViewModel_HiltModules.KeyModule.provide());
      keys.put(FavoriteFolderViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FavoriteFolderViewModel_HiltModules.KeyModule.provide());
      keys.put(FavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FavoritesViewModel_HiltModules.KeyModule.provide());
      keys.put(MusicFolderContentsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MusicFolderContentsViewModel_HiltModules.KeyModule.provide());
      keys.put(FileBrowserViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FileBrowserViewModel_HiltModules.KeyModule.provide());
      keys.put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide());
      keys.put(LibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LibraryViewModel_HiltModules.KeyModule.provide());
      keys.put(MixerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MixerViewModel_HiltModules.KeyModule.provide());
      keys.put(NowPlayingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NowPlayingViewModel_HiltModules.KeyModule.provide());
      keys.put(RadioViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RadioViewModel_HiltModules.KeyModule.provide());
      keys.put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide());
      keys.put(SourcePickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SourcePickerViewModel_HiltModules.KeyModule.provide());
      keys.put(UsbDacPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, UsbDacPickerViewModel_HiltModules.KeyModule.provide());
      keys.put(WifiViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WifiViewModel_HiltModules.KeyModule.provide());
      return LazyClassKeyMap.of(keys);
    }

    /**
     * A new mutable builder is created per call. It records the last SavedStateHandle given to it
     * and passes it to the component at build().
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelComponentBuilder() {
        private SavedStateHandle savedStateHandle;

        @Override
        public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
          // Overwrites any earlier handle on this builder. The viewModelLifecycle call below takes
          // no value, so the handle is the only input the component receives.
          savedStateHandle = handle;
          return this;
        }

        @Override
        public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
          return this;
        }

        @Override
        public ViewModelComponent build() {
          // Hands over the captured handle. If build() runs before savedStateHandle(), the field
          // still holds its default null.
          return new ViewModelC(savedStateHandle);
        }
      };
    }
  }

  /**
   * Each instance carries its own SavedStateHandle, while every other dependency it hands out
   * belongs to the enclosing singleton component. ViewModels built from one ViewModelC therefore
   * differ only in that handle.
   */
  private final class ViewModelC implements ViewModelComponent, GeneratedComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint {
    private final Provider<SavedStateHandle> savedStateHandleProvider;

    ViewModelC(SavedStateHandle savedStateHandle) {
      // Wraps the handle once, so every factory in the map below injects this exact handle object.
      savedStateHandleProvider = InstanceFactory.create(savedStateHandle);
    }

    /**
     * Builds a new map of new factories on every call. The factories are not wrapped in
     * DoubleCheck, so each get() on an entry constructs a new ViewModel, while the singletons it
     * receives are shared.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      Map<String, javax.inject.Provider<ViewModel>> map = new HashMap<>();
      // This ViewModel takes the handle first. DiscContents, FavoriteFolder and
      // MusicFolderContents take it last, and the rest take none. Each call follows its own
      // factory's parameter order.
      map.put(DlnaBrowserViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(DlnaBrowserViewModel_Factory.create(savedStateHandleProvider, dlnaRepositoryProvider, playbackControllerProvider, favoritesRepositoryProvider, contextProvider)));
      map.put(DlnaViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(DlnaViewModel_Factory.create(dlnaRepositoryProvider)));
      map.put(EqualizerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(EqualizerViewModel_Factory.create(playbackControllerProvider)));
      // Besides favorites and the controller, this ViewModel receives the shared
      // SacdMetadataScanner, so scans started here run on the same scanner as FavoriteCategory and
      // FileBrowser.
      map.put(DiscContentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(DiscContentsViewModel_Factory.create(favoritesRepositoryProvider, sacdMetadataScannerProvider, playbackControllerProvider, contextProvider, savedStateHandleProvider)));
      // Shares folderArtworkResolverProvider with the FavoriteFolder, Favorites and
      // MusicFolderContents entries, so all four resolve artwork through one resolver instance.
      map.put(FavoriteCategoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(FavoriteCategoryViewModel_Factory.create(favoritesRepositoryProvider, playbackControllerProvider, musicSourceRepositoryProvider, musicSourceBrowserProvider, sacdMetadataScannerProvider, trackMetadataProvider, dlnaRepositoryProvider, folderArtworkResolverProvider, contextProvider)));
      map.put(FavoriteFolderViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(FavoriteFolderViewModel_Factory.create(favoritesRepositoryProvider, playbackControllerProvider, musicSourceRepositoryProvider, musicSourceBrowserProvider, dlnaRepositoryProvider, trackMetadataProvider, folderArtworkResolverProvider, contextProvider, savedStateHandleProvider)));
      map.put(FavoritesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(FavoritesViewModel_Factory.create(favoritesRepositoryProvider, playbackControllerProvider, musicSourceRepositoryProvider, musicSourceBrowserProvider, trackMetadataProvider, dlnaRepositoryProvider, folderArtworkResolverProvider, contextProvider)));
      map.put(MusicFolderContentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(MusicFolderContentsViewModel_Factory.create(musicSourceRepositoryProvider, musicSourceBrowserProvider, trackMetadataProvider, dlnaRepositoryProvider, folderArtworkResolverProvider, playbackControllerProvider, savedStateHandleProvider)));
      map.put(FileBrowserViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(FileBrowserViewModel_Factory.create(musicSourceRepositoryProvider, musicSourceBrowserProvider, trackMetadataProvider, playbackControllerProvider, favoritesRepositoryProvider, sacdMetadataScannerProvider, contextProvider)));
      map.put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(HomeViewModel_Factory.create(playbackControllerProvider, musicSourceRepositoryProvider, audioSettingsRepositoryProvider)));
      // Receives the Application type, not Context, through applicationProvider. Swapping in
      // contextProvider would not match the factory's declared parameter type.
      map.put(LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(LibraryViewModel_Factory.create(applicationProvider, musicSourceBrowserProvider, trackMetadataProvider, audioSettingsRepositoryProvider, musicSourceRepositoryProvider, playbackControllerProvider, favoritesRepositoryProvider)));
      map.put(MixerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(MixerViewModel_Factory.create(playbackControllerProvider, contextProvider)));
      map.put(NowPlayingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(NowPlayingViewModel_Factory.create(playbackControllerProvider, audioSettingsRepositoryProvider)));
      map.put(RadioViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(RadioViewModel_Factory.create(radioStationRepositoryProvider, playbackControllerProvider, favoritesRepositoryProvider)));
      // Gets the cache manager, the diagnostics collector and the USB DAC repository, which no
      // other ViewModel here receives.
      map.put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(SettingsViewModel_Factory.create(contextProvider, audioSettingsRepositoryProvider, cacheManagerProvider, playbackControllerProvider, diagnosticsRepositoryProvider, usbDacRepositoryProvider)));
      map.put(SourcePickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(SourcePickerViewModel_Factory.create(musicSourceRepositoryProvider, audioSettingsRepositoryProvider, applicationProvider)));
      map.put(UsbDacPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(UsbDacPickerViewModel_Factory.create(usbDacRepositoryProvider, audioSettingsRepositoryProvider, playbackControllerProvider)));
      // Receives castingRepositoryProvider, the same CastingRepositoryImpl that
      // EnginePlayerAdapter was built with.
      map.put(WifiViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, bind(WifiViewModel_Factory.create(castingRepositoryProvider, playbackControllerProvider)));
      return LazyClassKeyMap.of(map);
    }

    /**
     * Always empty, so no ViewModel here is registered for assisted creation. All eighteen are
     * created only through the provider map above.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return Collections.emptyMap();
    }
  }
}
