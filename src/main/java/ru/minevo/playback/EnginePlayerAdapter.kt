package ru.minevo.playback

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.media.AudioManager
import android.media.AudioTrack
import android.os.ParcelFileDescriptor
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Response
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.DspState
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.Track
import ru.minevo.core.model.WireVerification
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.CastingRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.PlaybackSessionRepository
import ru.minevo.core.repository.SacdMetadataProvider
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.data.DsdDeviceDatabase
import ru.minevo.data.SessionEventLog
import ru.minevo.data.UsbDescriptorDiagnostics
import ru.minevo.data.dlna.DlnaRangeReader
import ru.minevo.data.source.SmbConnectionPool
import ru.minevo.playback.source.SmbRangeEngineSource
import ru.minevo.playback.source.TrackSource
import ru.minevo.ui.player.PlaybackController
import ru.minevo.usb.UsbDacManager

@Singleton
class EnginePlayerAdapter @Inject constructor(
    internal val engine: AudioEngine,
    internal val sourceBrowser: MusicSourceBrowser,
    private val smbPool: SmbConnectionPool,
    private val sourceRepository: MusicSourceRepository,
    internal val audioSettings: AudioSettingsRepository,
    internal val artworkCache: ArtworkLruCache,
    private val metadataProvider: TrackMetadataProvider,
    internal val favoritesRepository: FavoritesRepository,
    internal val playbackSession: PlaybackSessionRepository,
    private val usbDacManager: UsbDacManager,
    private val audioDeviceMonitor: AudioDeviceMonitor,
    internal val castingRepository: CastingRepository,
    private val sleepTimer: SleepTimerManager,
    internal val sessionEventLog: SessionEventLog,
    private val dsdDeviceDb: DsdDeviceDatabase,
    private val usbDescriptorDiagnostics: UsbDescriptorDiagnostics,
    private val sacdMetaProvider: SacdMetadataProvider,
    @ApplicationContext internal val appContext: Context,
) : PlaybackController {
    companion object {
        private const val WIRE_CHECK_MS = 1_000L
        private const val CUE_SEAMLESS_HANDOFF = true
        private const val CUE_HANDOFF_MAX_OVERRUN_MS = 750L
        private val ACTIVE_DSD32_VENDOR_CONFIDENCE =
            setOf("descriptor-confirmed", "player-confirmed",
                  "android-verified", "user-confirmed", "local-capture")
        /**
         * 200 ms gives five ticks per second.
         */
        private const val TICK_MS = 200L
        private val TICKER_LOCK = Any()
        private const val CASTING_POLL_MS = 1000L
        private const val CASTING_PUSH_SETTLE_MS = 2000L
        private const val CASTING_ADVANCE_GUARD_MS = 4_000L
        private val VOLUME_SYNC_LOCK = Any()
        /**
         * 130 ms is about 7.7 visualiser updates per second.
         */
        private const val VIZ_INTERVAL_MS = 130L

        /** Extracts the title from ICY "StreamTitle='...'" metadata. */
        private val STREAM_TITLE_RE = Regex("StreamTitle='([^']*)'")
    }

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others; uncaught
     * failures are logged by the handler instead of crashing the process.
     */
    private val scopeJob: CompletableJob = SupervisorJob()
    @Volatile private var positionJob: Job? = null
    @Volatile private var vizJob: Job? = null
    internal val scope = CoroutineScope(
        Dispatchers.Default + scopeJob +
        CoroutineExceptionHandler { _, t -> android.util.Log.e("EnginePlayerAdapter", "coroutine failed", t) }
    )

    /**
     * Writers go through _state; outside code sees only the read-only StateFlow.
     */
    internal val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state

    /**
     * Starts as a zero-length array, so collectors must accept an empty frame.
     */
    private val _vizData = MutableStateFlow(FloatArray(0))
    override val vizData: StateFlow<FloatArray> = _vizData

    private val _signalPath = MutableStateFlow(SignalPathState())
    override val signalPath: StateFlow<SignalPathState> = _signalPath

    @Volatile private var lastWireCheckMs = 0L

    @Volatile private var wireBaselineRendered = 0L
    @Volatile private var wireBaselineUnderrun = 0L
    @Volatile private var wireBaselineGaps = 0L
    @Volatile private var wireBaselineRebuilds = 0L

    private var wireStickyAdapterFallback = false
    internal var wireStickyRateMismatch = false

    private var wireBaselineSignature: String? = null

    private var wireLast: WireVerification = WireVerification.Pending

    private var wireWarmupDone = false

    internal var queue: List<Track> = emptyList()
    private var originalQueue: List<Track> = emptyList()
    internal var index = 0

    private val folderQueueBuilder by lazy { ru.minevo.data.FolderQueueBuilder(sourceBrowser, scope) }
    private var folderAppendInFlight = false
    private var folderChainActive = false

    private var gaplessIsoInPlace = false

    private var dspPersistJob: Job? = null

    private var lastGaplessTransitionAtMs = 0L

    /**
     * -1 is never a valid queue index, so it marks that no next track is set.
     */
    @Volatile internal var gaplessNextIndex = -1

    @Volatile internal var gaplessForIndex = -1
    @Volatile internal var gaplessTransitionMode = 0

    @Volatile internal var gaplessPreloading = false
    @Volatile internal var gaplessPreloadMs = 0L

    internal var gaplessRangeSource: SmbRangeEngineSource? = null
    internal var gaplessRangeHandle: SmbRangeEngineSource.PreloadHandle? = null
    internal var gaplessPfd: ParcelFileDescriptor? = null
    internal var currentIsoSourceKey: String? = null
    internal var currentPfd: ParcelFileDescriptor? = null
    internal var currentWritePfd: ParcelFileDescriptor? = null
    private var currentSource: TrackSource? = null
    private var dlnaRangeReader: DlnaRangeReader? = null
    internal var isRestoringSession = false
    private var freshQueue = false

    @Volatile internal var isSourceOpening = false
    @Volatile private var deferredCompletionDuringOpen = false

    @Volatile internal var hasShownDacReady = false
    @Volatile private var hasShownDacMissing = false

    private var tickerEpoch = 0
    private var seekJob: Job? = null
    internal var seekSeq = 0

    internal var sessionSaveJob: Job? = null

    @Volatile private var lastCastingPushMs = 0L

    @Volatile private var pausedByFocusLoss = false

    @Volatile internal var pendingPlayRequest = false

    @Volatile internal var loadGeneration: Int = 0

    private var radioJob: Job? = null
    internal var currentRadioOkHttpResponse: Response? = null

    @Volatile private var isExiting = false

    @Volatile internal var lastSleepTimerAction: SleepTimerAction? = null
    @Volatile internal var lastCastingAdvanceMs = 0L
    @Volatile internal var focusLossSeq = 0

    @Volatile internal var autoFocusEnabled = true
    @Volatile internal var keepAliveEnabled = true

    @Volatile private var savedSystemVolumeForUsb: Int? = null

    private var usbConnection: UsbDeviceConnection? = null
    private var usbKeepAlive: AudioTrack? = null

    @Volatile private var btDspBypassActive = false
    @Volatile internal var btOverrideActive = false

    @Volatile private var pendingUsbPermissionDacId: String? = null

    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (!autoFocusEnabled) return@OnAudioFocusChangeListener
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasAudioFocus = true
                // Resumes only when the flag is set, so regaining focus never restarts a pause
                // that did not set it; the flag is cleared first so a repeated gain resumes once.
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false
                    resume()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                hasAudioFocus = false
                // A loss while not playing leaves pausedByFocusLoss untouched, so a later gain
                // does not start playback that was never running.
                if (engine.isPlaying) {
                    // Only a transient loss marks the pause for auto-resume; after a permanent
                    // loss playback stays paused when focus comes back.
                    pausedByFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    pause()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                hasAudioFocus = true
                // Ducking scales from the player's own level, not the current output: playerVolume
                // 0.8 gives 0.24 here, and playerVolume itself is left unchanged.
                engine.setPlayerVolume(playerVolume * 0.3f)
            }
        }
    }

    /**
     * Declared after the listener, which is fine because the lambda only touches it when a focus
     * change arrives, after construction has finished.
     */
    internal var hasAudioFocus = false

    internal val _dspState = MutableStateFlow(DspState())
    internal val dspState: StateFlow<DspState> = _dspState

    /** Shared HTTP client for network audio streams. */
    internal val streamClient = OkHttpClient()

    private val dsdV2Enabled: Boolean = false
    private val learnedDsdMode: ConcurrentHashMap<String, Int> =
        ConcurrentHashMap()
    @Volatile private var lastSeenDsdSetting: Int = 0

    /**
     * -1 is not a valid file descriptor, so it serves as the empty value.
     */
    private val cachedRawFd = AtomicInteger(-1)
    @Volatile private var cachedConnDacId: String? = null
    @Volatile private var cachedConnNode: String? = null

    private val descriptorCache = AtomicReference<DescriptorCache?>(null)
    private var appliedBtRate: Int = 0

    @Volatile private var preBtDspEnabled = false

    /**
     * -1 lies outside any non-negative volume, so the first comparison against it never matches.
     */
    @Volatile private var pendingVolumeTarget: Float = -1f
    @Volatile private var volumeSyncInFlight: Boolean = false
    @Volatile internal var lastSyncedVolume: Float = -1f
    @Volatile internal var playerVolume: Float = 1.0f
}
