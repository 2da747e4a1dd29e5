/*
 * Wires repository and controller interfaces to their concrete classes for Dagger, so code that
 * injects an interface receives the matching implementation. Every binding is declared with
 * @Binds, which reuses whatever already provides the implementation instead of writing a factory
 * method. The @Singleton scope on each means one shared instance per component that installs this
 * module, so that component must carry the same scope. Each implementation type must itself be
 * obtainable from the graph, or compilation fails.
 */
package ru.minevo.di

import dagger.Binds
import dagger.Module
import javax.inject.Singleton
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.CacheManager
import ru.minevo.core.repository.CastingRepository
import ru.minevo.core.repository.DiagnosticsRepository
import ru.minevo.core.repository.DlnaRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.PlaybackSessionRepository
import ru.minevo.core.repository.RadioStationRepository
import ru.minevo.core.repository.SacdMetadataProvider
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.core.repository.UsbDacRepository
import ru.minevo.data.CacheManagerImpl
import ru.minevo.data.DiagnosticsCollector
import ru.minevo.data.SacdMetadataProviderImpl
import ru.minevo.data.casting.CastingRepositoryImpl
import ru.minevo.data.dlna.DlnaRepositoryImpl
import ru.minevo.data.radio.RadioStationRepositoryImpl
import ru.minevo.data.source.AudioSettingsStore
import ru.minevo.data.source.FavoritesStore
import ru.minevo.data.source.MusicSourceBrowserRouter
import ru.minevo.data.source.MusicSourceStore
import ru.minevo.data.source.PlaybackSessionStore
import ru.minevo.data.source.TrackMetadataReaderImpl
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.ui.player.PlaybackController
import ru.minevo.usb.UsbDacManager

@Module
abstract class AppBindingsModule {

    @Binds
    @Singleton
    abstract fun bindAudioSettingsRepository(impl: AudioSettingsStore): AudioSettingsRepository

    @Binds
    @Singleton
    abstract fun bindCastingRepository(impl: CastingRepositoryImpl): CastingRepository

    @Binds
    @Singleton
    abstract fun bindDiagnosticsRepository(impl: DiagnosticsCollector): DiagnosticsRepository

    @Binds
    @Singleton
    abstract fun bindDlnaRepository(impl: DlnaRepositoryImpl): DlnaRepository

    @Binds
    @Singleton
    abstract fun bindFavoritesRepository(impl: FavoritesStore): FavoritesRepository

    @Binds
    @Singleton
    abstract fun bindMusicSourceBrowser(impl: MusicSourceBrowserRouter): MusicSourceBrowser

    @Binds
    @Singleton
    abstract fun bindMusicSourceRepository(impl: MusicSourceStore): MusicSourceRepository

    /**
     * Requests for PlaybackController resolve to EnginePlayerAdapter, so replacing the playback
     * engine behind the player UI only means changing this binding.
     */
    @Binds
    @Singleton
    abstract fun bindPlaybackController(impl: EnginePlayerAdapter): PlaybackController

    @Binds
    @Singleton
    abstract fun bindPlaybackSessionRepository(impl: PlaybackSessionStore): PlaybackSessionRepository

    @Binds
    @Singleton
    abstract fun bindRadioStationRepository(impl: RadioStationRepositoryImpl): RadioStationRepository

    @Binds
    @Singleton
    abstract fun bindSacdMetadataProvider(impl: SacdMetadataProviderImpl): SacdMetadataProvider

    /**
     * TrackMetadataProvider is fulfilled by a reader class, while SACD metadata goes through its
     * own separate binding above.
     */
    @Binds
    @Singleton
    abstract fun bindTrackMetadataProvider(impl: TrackMetadataReaderImpl): TrackMetadataProvider

    @Binds
    @Singleton
    abstract fun bindUsbDacRepository(impl: UsbDacManager): UsbDacRepository

    @Binds
    @Singleton
    abstract fun bindCacheManager(impl: CacheManagerImpl): CacheManager
}
