package ru.minevo.playback

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.minevo.R
import ru.minevo.audioengine.AudioEngine
import ru.minevo.audioengine.AudioEngineEvent
import ru.minevo.audioengine.FallbackReason
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.DspState
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RadioStation
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.Track
import ru.minevo.core.repository.CastingRepository
import ru.minevo.core.repository.FolderQueueBuilder
import ru.minevo.data.SessionEventLog
import ru.minevo.ui.player.PlaybackController
import ru.minevo.usb.UsbDacManager

@Singleton
class EnginePlayerAdapter @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val engine: AudioEngine,
    private val usbDacManager: UsbDacManager,
    private val audioDeviceMonitor: AudioDeviceMonitor,
    private val castingRepository: CastingRepository,
    private val sleepTimer: SleepTimerManager,
    private val folderQueueBuilderDelegate: Lazy<FolderQueueBuilder>,
    private val sessionEventLog: SessionEventLog,
) : PlaybackController {

    private val folderQueueBuilder: FolderQueueBuilder get() = folderQueueBuilderDelegate.value

    private val scopeJob: CompletableJob = SupervisorJob()
    /**
     * With the supervisor, a failing child does not cancel its siblings or the scope.
     */
    private val scope: CoroutineScope = CoroutineScope(scopeJob + Dispatchers.Main)

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()
    override val vizData: StateFlow<FloatArray> = MutableStateFlow(FloatArray(0))
    override val signalPath: StateFlow<SignalPathState> = MutableStateFlow(SignalPathState())
    override val dspState: StateFlow<DspState> = MutableStateFlow(DspState())

    private var queue: List<Track> = emptyList()
    private var originalQueue: List<Track> = emptyList()
    private var index: Int = 0
    private var freshQueue: Boolean = false
    @Volatile private var isSourceOpening: Boolean = false
    private var sessionSaveJob: Job? = null

    // DSD mode (native value) that each DAC, keyed by "vendor:product", was found to support
    private val learnedDsdMode = ConcurrentHashMap<String, Int>()

    private var radioJob: Job? = null
    @Volatile private var vizJob: Job? = null
    @Volatile private var isExiting: Boolean = false
    @Volatile private var deferredCompletionDuringOpen = false

    private var folderChainActive: Boolean = false

    fun destroy() {
        Log.i("EnginePlayer", "destroy() — shutting down adapter")
        abandonAudioFocus()
        audioDeviceMonitor.stop()
        runCatching { usbDacManager.stopMonitoring() }
        stopPositionTicker()
        radioJob?.cancel()
        sessionSaveJob?.cancel()
        vizJob?.cancel()
        // This blocks the caller until the session is saved. It runs before the scope is cancelled
        // and the engine disposed, so the engine is still alive while saving.
        runBlocking(Dispatchers.IO) { savePlaybackSessionNow() }
        scopeJob.cancel()
        runCatching { engine.dispose() }
    }

    override fun exitApp() {
        // A second call returns at once, so the shutdown below runs only once.
        if (isExiting) return
        isExiting = true
        Log.i("EnginePlayer", "exitApp() — shutting down audio engine")
        stopRadio()
        sleepTimer.cancel()
        closeCurrentSource()
        runBlocking(Dispatchers.IO) {
            savePlaybackSessionNow()
            runCatching { engine.dispose() }
        }
        // The scope is not cancelled on this path, so this launch still runs after the engine is
        // disposed.
        scope.launch(Dispatchers.IO) { runCatching { castingRepository.disconnect() } }
        appContext.stopService(Intent(appContext, MinevoService::class.java))
        // The process ends 400 ms after this is posted. Anything still pending, such as the
        // disconnect above, is cut off then.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
            {
                System.exit(0)
            },
            400L,
        )
    }

    @Volatile private var lastSeenDsdSetting: Int = 0

    /**
     * The key is lowercase, zero-padded hex. For example, vendor 0x1234 and product 0xAB give
     * "1234:00ab". With no DAC attached it is null, so no cap applies.
     */
    private fun dacKey(): String? = usbDacManager.currentDac.value
        ?.let { "%04x:%04x".format(it.vendorId, it.productId) }

    // Caps the user's DSD mode at what the current DAC was seen to accept; a changed setting forgets those limits.
    fun applyDsdModeToEngine(userMode: DsdMode) {
        // A learned cap only ever lowers the request: a learned native value below the user's
        // value replaces it for the current DAC. PCM skips all of this and goes straight to the
        // engine.
        var effectiveDsdMode = userMode.native
        if (effectiveDsdMode != DsdMode.PCM.native) {
            // Choosing a different non-PCM mode drops the caps of every DAC, so each one is tried
            // again at the new setting.
            if (lastSeenDsdSetting != effectiveDsdMode) {
                lastSeenDsdSetting = effectiveDsdMode
                learnedDsdMode.clear()
            }
            val learned = dacKey()?.let(learnedDsdMode::get)
            if (learned != null && learned < effectiveDsdMode) effectiveDsdMode = learned
        }
        engine.setDsdMode(ru.minevo.audioengine.DsdMode.byNative(effectiveDsdMode))
    }

    private var wireStickyAdapterFallback = false

    suspend fun handleDsdModeFallback(event: AudioEngineEvent.DsdModeFallback) {
        rearmWireVerification()
        val requested = event.requested.native
        val actual = event.actual.native
        // This is reset on every fallback event, and is true only when the engine dropped all the
        // way to PCM.
        wireStickyAdapterFallback = (actual == DsdMode.PCM.native)
        Log.w("EnginePlayer", "DSD mode fallback: native $requested → $actual")
        sessionEventLog.record("DSD fallback: ${event.requested.name} → ${event.actual.name}")
        // A cap is learned only when the engine is on USB, the DAC itself could not do the mode,
        // and the mode really changed. The user's chosen mode stays as it was.
        if (engine.isUsbRoute && event.reason == FallbackReason.CAPABILITY && actual != requested) {
            dacKey()?.let { learnedDsdMode[it] = actual }
            sessionEventLog.record(
                "DSD fallback: ${event.requested.name} → ${event.actual.name} " +
                    "(свойство ЦАПа, выбор пользователя не изменён)",
            )
        }
        val actualText = when (actual) {
            DsdMode.PCM.native -> appContext.getString(R.string.app_dsd_mode_pcm)
            DsdMode.DOP.native -> appContext.getString(R.string.app_dsd_mode_dop)
            DsdMode.NATIVE_DSD.native -> appContext.getString(R.string.app_dsd_mode_native_dsd)
            else -> appContext.getString(R.string.app_dsd_mode_unknown, actual.toString())
        }
        val message = when (requested) {
            DsdMode.DOP.native -> appContext.getString(
                R.string.app_dsd_fallback_dop_unavailable,
                actualText,
            )
            DsdMode.NATIVE_DSD.native -> appContext.getString(
                R.string.app_dsd_fallback_native_unsupported,
                actualText,
            )
            else -> appContext.getString(
                R.string.app_dsd_fallback_generic,
                requested.toString(),
                actual.toString(),
            )
        }

        val duration = resolveDuration(_state.value.currentTrack, engine.durationMs)
        // Position restarts at zero, and the duration is resolved again after the mode change.
        _state.update { it.copy(error = message, positionMs = 0L, durationMs = duration) }
        refreshSignalPath()
    }

    override fun playFromList(tracks: List<Track>, index: Int, continueToNextFolder: Boolean) {
        stopRadio()
        folderChainActive = continueToNextFolder
        // This keeps the unshuffled order even when the queue below is shuffled.
        originalQueue = tracks
        // An empty list gives the range 0..0, so the index becomes 0. With 3 tracks, index 7
        // becomes 2.
        val startIndex = index.coerceIn(0, (tracks.lastIndex).coerceAtLeast(0))
        // Shuffle is skipped for a single track, because there is nothing to reorder.
        if (_state.value.shuffleEnabled && tracks.size > 1) {
            val (shuffled, idx) = buildShuffledQueue(tracks, startIndex)
            queue = shuffled
            this.index = idx
        } else {
            queue = tracks
            this.index = startIndex
        }
        freshQueue = true
        loadCurrentAndPlay()
    }

    override fun playRadioStation(station: RadioStation) {
        stopRadio()
        // These flags are set before the old source is closed, so anything reacting to that close
        // sees a new source opening.
        isSourceOpening = true
        deferredCompletionDuringOpen = false
        val track = Track(
            id = station.stationUuid,
            title = station.name,
            artist = station.country.ifBlank { appContext.getString(R.string.app_radio_default) },
            album = appContext.getString(R.string.app_radio_default),
            durationMs = 0,
            uri = Uri.parse(station.streamUrl),
            albumArtUri = station.favicon.takeIf { it.isNotBlank() }?.let { Uri.parse(it) },
            audioFormat = AudioFormat.UNKNOWN
        )
        closeCurrentSource()
        queue = listOf(track)
        originalQueue = queue
        index = 0
        _state.update {
            it.copy(
                currentTrack = track,
                queue = queue,
                queueIndex = 0,
                isPlaying = false,
                positionMs = 0L,
                durationMs = 0L,
                streamTitle = null
            )
        }
        // The job is kept so that stopRadio can cancel it. Network work runs on IO, not Main.
        radioJob = scope.launch(Dispatchers.IO) { runRadioStation(station, this@EnginePlayerAdapter) }
    }
}
