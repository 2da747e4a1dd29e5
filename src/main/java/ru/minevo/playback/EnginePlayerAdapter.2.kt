package ru.minevo.playback

import android.content.Context
import android.media.AudioManager
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.DspState
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.CastingRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.FolderQueueBuilder
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.PlaybackSessionRepository
import ru.minevo.core.repository.SacdMetadataProvider
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.data.DsdDeviceDatabase
import ru.minevo.data.SessionEventLog
import ru.minevo.data.UsbDescriptorDiagnostics
import ru.minevo.data.source.SmbConnectionPool
import ru.minevo.ui.player.PlaybackController
import ru.minevo.usb.UsbDacManager

// This excerpt holds the fields of EnginePlayerAdapter and its constructor, which wires the engine,
// audio focus, settings flows, USB, casting and the sleep timer together. Other parts of the class
// hold the rest of its members.
// Used here, declared in other parts:
//   private suspend fun restoreDspState(saved: DspState)
//   private suspend fun restoreSavedSession()
//   internal fun transition(reason: String, body: suspend (AudioEngine.TransitionLease) -> Unit)
//   private fun syncVolumeToEngine(scale: Float), with a default for scale
//   private class DescriptorCache
@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    private val sourceBrowser: MusicSourceBrowser,
    private val smbPool: SmbConnectionPool,
    private val sourceRepository: MusicSourceRepository,
    private val audioSettings: AudioSettingsRepository,
    val artworkCache: ArtworkLruCache,
    private val metadataProvider: TrackMetadataProvider,
    val favoritesRepository: FavoritesRepository,
    val playbackSession: PlaybackSessionRepository,
    private val usbDacManager: UsbDacManager,
    private val audioDeviceMonitor: AudioDeviceMonitor,
    val castingRepository: CastingRepository,
    private val sleepTimer: SleepTimerManager,
    val sessionEventLog: SessionEventLog,
    private val dsdDeviceDb: DsdDeviceDatabase,
    private val usbDescriptorDiagnostics: UsbDescriptorDiagnostics,
    private val sacdMetaProvider: SacdMetadataProvider,
    @ApplicationContext private val appContext: Context,
) : PlaybackController {

    // Incremented on every audio focus loss.
    @Volatile private var focusLossSeq: Int = 0
    /**
     * Ordinal of the gapless transition mode setting, kept current by a collector in init.
     */
    @Volatile private var gaplessTransitionMode: Int = 0
    private var hasAudioFocus = false
    @Volatile private var pausedByFocusLoss: Boolean = false

    private val scopeJob = SupervisorJob()
    /**
     * Main.immediate runs each launch below at once, up to its first suspension, when the
     * constructor is on the main thread. SupervisorJob keeps one failing collector from cancelling
     * the others.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + scopeJob)

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    init {
        runCatching {
            // A failure to set the trace path is swallowed so that it cannot abort construction of
            // the singleton.
            engine.setUsbTracePersistPath(File(appContext.filesDir, "usb_trace.log").absolutePath)
        }
    }

    private val _vizData = MutableStateFlow<FloatArray?>(null)
    override val vizData: StateFlow<FloatArray?> = _vizData.asStateFlow()

    private val _signalPath = MutableStateFlow<SignalPathState?>(null)
    override val signalPath: StateFlow<SignalPathState?> = _signalPath.asStateFlow()

    // Baselines of the wire-telemetry counters; -1 means not captured yet.
    @Volatile private var wireBaselineRendered: Long = -1L
    @Volatile private var wireBaselineUnderrun: Long = -1L
    @Volatile private var wireBaselineGaps: Long = -1L
    @Volatile private var wireBaselineRebuilds: Long = -1L

    private var queue: List<Track> = emptyList()
    // Unshuffled copy of `queue`.
    private var originalQueue: List<Track> = emptyList()
    /**
     * -1 means no track is selected; the queue is then empty or not yet positioned.
     */
    private var index: Int = -1

    // Built lazily on first use.
    private val folderQueueBuilder by lazy {
        FolderQueueBuilder(sourceBrowser, metadataProvider)
    }

    /** Index of the preloaded next track and the index it was preloaded for; -1 when none. */
    @Volatile
    private var gaplessNextIndex: Int = -1
    @Volatile private var gaplessForIndex: Int = -1

    @Volatile
    private var gaplessPreloadMs: Long = 2000L

    @Volatile private var lastSleepTimerAction: SleepTimerAction = SleepTimerAction.PAUSE

    private val audioManager: AudioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Mirrors the auto-request-audio-focus setting.
    @Volatile private var autoFocusEnabled: Boolean = true

    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.d("EnginePlayer", "AudioFocus change: $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                hasAudioFocus = true
                syncVolumeToEngine()
                // Resumes only a pause that transient focus loss caused, and never while casting,
                // so a user pause stays paused when focus returns.
                if (pausedByFocusLoss && !_state.value.isCasting) {
                    pausedByFocusLoss = false
                    Log.d("EnginePlayer", "AudioFocus regained: resuming after transient loss")
                    transition("audiofocus_gain") {
                        AudioPlaybackCoordinator.setUserIntent(UserIntent.PLAYING)
                        engine.play(it.generation, ru.minevo.audioengine.jni.NativeAudioEngine.wirePlay())
                        _state.value = _state.value.copy(isPlaying = true)
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                sessionEventLog.record("audio focus lost (permanent)")
                hasAudioFocus = false
                focusLossSeq++
                pausedByFocusLoss = false  // permanent loss — do NOT auto-resume
                // When nothing is playing, only the focus flags change and the engine is not
                // touched.
                if (_state.value.isPlaying) {
                    transition("audiofocus_loss") {
                        AudioPlaybackCoordinator.setUserIntent(UserIntent.IDLE)
                        // Permanent loss stops and releases the output rather than pausing it, so
                        // the output sample rate reads 0 again and any engine error is cleared.
                        engine.stop(it.generation, ru.minevo.audioengine.jni.NativeAudioEngine.wireRelease())
                        _state.value = _state.value.copy(
                            isPlaying = false,
                            engineOutputSampleRate = 0,
                            lastEngineError = ru.minevo.core.model.EngineErrorKind.NONE,
                        )
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                sessionEventLog.record("audio focus lost (transient)")
                hasAudioFocus = false
                focusLossSeq++
                if (_state.value.isPlaying) {
                    // Set before the transition starts so that the next focus gain knows this
                    // pause can be undone.
                    pausedByFocusLoss = true
                    transition("audiofocus_loss_transient") {
                        AudioPlaybackCoordinator.setUserIntent(UserIntent.PAUSED)
                        engine.pause(it.generation, ru.minevo.audioengine.jni.NativeAudioEngine.wirePause())
                        _state.value = _state.value.copy(isPlaying = false)
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Ducks to 30% of the player volume. Any later focus gain calls
                // syncVolumeToEngine() with its default scale, which undoes the duck.
                syncVolumeToEngine(0.3f)
            }
        }
    }

    private val _dspState = MutableStateFlow(DspState())
    override val dspState: StateFlow<DspState> = _dspState.asStateFlow()

    // Read timeout 0 means no read timeout.
    private val streamClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Always true, so setNativeDsdWatchdogEnabled below always receives true.
     */
    private val dsdV2Enabled: Boolean = true

    init {
        engine.setNativeDsdWatchdogEnabled(dsdV2Enabled)
        // Applies DAP parameters through AudioManager; reports whether the call succeeded.
        engine.setDapParamsHandler { params ->
            runCatching { audioManager.setParameters(params) }.isSuccess
        }

        scope.launch {
            audioSettings.gaplessTransitionMode.collect { mode ->
                this@EnginePlayerAdapter.gaplessTransitionMode = mode.ordinal
            }
        }

        scope.launch {
            engine.events.collect { event ->
                handleEngineEvent(event)
            }
        }

        scope.launch {
            usbDacManager.startMonitoring()
            // Monitoring is started before the saved device is selected; the selection waits for
            // the first stored id.
            val savedId = audioSettings.usbDeviceId.first()
            usbDacManager.setSelectedDeviceId(savedId)
        }

        scope.launch {
            usbDacManager.permissionState.collect { permissions ->
                onUsbPermissionChanged(permissions)
            }
        }

        // ── Initial volume sync ──────────────────────────────────────────
        syncVolumeToEngine()

        scope.launch {
            audioSettings.autoRequestAudioFocus.collect { enabled ->
                autoFocusEnabled = enabled
            }
        }

        scope.launch {
            audioSettings.keepAudioEngineAlive.collect { keepAlive ->
                engine.setKeepAlive(keepAlive)
            }
        }

        scope.launch {
            audioSettings.playerVolume.collect { volume ->
                playerVolume = volume
                // Re-applies the volume on every stored change; bit-perfect mode then forces it
                // back to 1.0 through the combine collector below.
                syncVolumeToEngine()
            }
        }

        // ── Bit-perfect mode enforcement ──────────────────────────────────
        // Combines bitPerfect, sampleRateMode and fixedSampleRate; in bit-perfect
        // mode the software volume is forced to 1.0.
        scope.launch {
            kotlinx.coroutines.flow.combine(
                audioSettings.bitPerfectEnabled,
                audioSettings.sampleRateMode,
                audioSettings.fixedSampleRate,
            ) { enabled, rateMode, _ -> enabled || rateMode != 0 }
                .collect { bitPerfectActive ->
                    if (bitPerfectActive) {
                        // Force max software volume → bypass scaler
                        engine.setVolume(1.0f)
                    } else {
                        // Restore normal user volume
                        val current = audioSettings.playerVolume.first()
                        // Clamps the stored volume into 0..1, so 1.2 becomes 1.0 and -0.1 becomes
                        // 0.
                        playerVolume = current.coerceIn(0f, 1f)
                        syncVolumeToEngine()
                    }
                    Log.i(
                        "PlayerAdapter",
                        "Bit-perfect ${if (bitPerfectActive) "ON — software volume bypassed" else "OFF — software volume re-applied"}",
                    )
                }
        }

        // Restore the saved DSP state on startup.
        scope.launch {
            // The band count is set before the saved state is restored, so restored bands have 15
            // slots to land in.
            engine.setDspEqBandCount(15)
            val state = audioSettings.dspState.first()
            restoreDspState(state)
        }

        // Restore the saved session.
        scope.launch {
            restoreSavedSession()
        }

        scope.launch {
            // Starts as null, so a state with no current track does not fire, while the first real
            // track always does.
            var lastTrackId: Any? = null
            _state.collect { playbackState ->
                val trackId = playbackState.currentTrack?.id
                if (trackId != lastTrackId) {
                    lastTrackId = trackId
                    onCurrentTrackChanged(playbackState)
                }
            }
        }

        audioDeviceMonitor.start()

        scope.launch {
            // Fires only when the output type changes; moving between two devices of the same type
            // is not reported here.
            var lastDeviceType: AudioOutputType? = null
            audioDeviceMonitor.deviceInfo.collect { info ->
                if (info.type != lastDeviceType) {
                    lastDeviceType = info.type
                    onOutputDeviceChanged(info)
                }
            }
        }

        scope.launch {
            audioDeviceMonitor.disconnectEvents.collect { type ->
                onOutputDisconnected(type)
            }
        }

        scope.launch {
            // The previous casting flag is passed back in on each emission so the handler can tell
            // a connect from a disconnect.
            var wasCasting = false
            castingRepository.connectionState.collect { connection ->
                wasCasting = handleCastingConnection(connection, wasCasting)
            }
        }

        scope.launch {
            castingRepository.trackEnded.collect {
                onCastTrackEnded()
            }
        }

        // Expiry is handed to scope, so onSleepTimerExpired runs on the main dispatcher under
        // scopeJob.
        sleepTimer.setOnTimerExpired {
            scope.launch {
                onSleepTimerExpired()
            }
        }
        // The expiry callback is registered before restoreIfNeeded, so a restored timer already
        // has a handler.
        sleepTimer.restoreIfNeeded()

        scope.launch {
            sleepTimer.currentState.collect { timerState ->
                _state.value = _state.value.copy(sleepTimerState = timerState)
            }
        }

        scope.launch {
            sleepTimer.remainingMs.collect { remaining ->
                _state.value = _state.value.copy(sleepTimerRemainingMs = remaining)
            }
        }
    }

    /**
     * Concurrent map, so engine callbacks and coroutines can read and write it without extra
     * locking.
     */
    private val learnedDsdMode = ConcurrentHashMap<String, Int>()
    @Volatile private var lastSeenDsdSetting: Int = -1
    /**
     * -1 means no raw file descriptor is cached.
     */
    private val cachedRawFd = AtomicInteger(-1)
    private val descriptorCache = AtomicReference<DescriptorCache?>(null)
    /**
     * Records whether DSP was on before switching to Bluetooth; starts as true.
     */
    @Volatile private var preBtDspEnabled: Boolean = true

    init {
        engine.setOnSlowTransition { reason, dur, failed ->
            sessionEventLog.record(
                "transition $reason: ${dur}ms${if (failed) " FAILED" else ""} (slow)"
            )
        }
        // Transitions run in this adapter's scope and share its lifetime.
        engine.startTransitions(scope)
    }

    @Volatile private var pendingVolumeTarget: Float = Float.NaN
    @Volatile private var lastSyncedVolume: Float = -1.0f
    @Volatile private var playerVolume: Float = 1.0f
}
