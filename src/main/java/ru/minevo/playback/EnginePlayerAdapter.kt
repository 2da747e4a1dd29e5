/*
 * Connects a native audio engine to the app's playback controller. It owns the play queue with its
 * shuffle and repeat order, and publishes playback, DSP, visualisation and signal-path state as
 * StateFlows. User commands update that state at once, then do their engine work inside
 * `transition` bodies that receive an `AudioEngine.TransitionLease`. Each track load bumps
 * `loadGeneration` and raises `isSourceOpening`, so play requests and completions that arrive
 * during the open are deferred or dropped as stale. While playing, a position ticker polls the
 * engine, advances CUE and DSD tracks at their boundary, arms a gapless preload near the end,
 * syncs volume and re-checks the USB wire verdict about once a second. Output setup picks the
 * system route, a DAP path or a raw USB DAC whose fd and descriptors are cached per DAC, and
 * collectors launched from the init blocks feed in Bluetooth routing, audio focus, casting, the
 * sleep timer and saved sessions.
 */
package ru.minevo.playback

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.minevo.R
import ru.minevo.audioengine.AudioEngine
import ru.minevo.audioengine.AudioEngineEvent
import ru.minevo.audioengine.FallbackReason
import ru.minevo.audioengine.OutputBackend
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.AudioInfo
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.CastingConnectionState
import ru.minevo.core.model.CastingDevice
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.DspState
import ru.minevo.core.model.EqBand
import ru.minevo.core.model.EqMode
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RadioStation
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.SavedPlaybackSession
import ru.minevo.core.model.SigNode
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.Track
import ru.minevo.core.model.UsbDac
import ru.minevo.core.model.WirePath
import ru.minevo.core.model.WireReason
import ru.minevo.core.model.WireVerdict
import ru.minevo.core.model.WireVerification
import ru.minevo.core.model.WireVerificationInput
import ru.minevo.core.model.evaluateWireVerification
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.CastingRepository
import ru.minevo.core.repository.FavoritesRepository
import ru.minevo.core.repository.FolderQueueBuilder
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.core.repository.OpenedSource
import ru.minevo.core.repository.PlaybackSessionRepository
import ru.minevo.core.repository.RangeReader
import ru.minevo.core.repository.SacdMetadataProvider
import ru.minevo.core.repository.TrackMetadataProvider
import ru.minevo.data.DsdDeviceDatabase
import ru.minevo.data.SessionEventLog
import ru.minevo.data.TagReader
import ru.minevo.data.UsbDescriptorDiagnostics
import ru.minevo.data.dlna.DlnaRangeReader
import ru.minevo.data.source.SmbConnectionPool
import ru.minevo.data.source.SourcePaths
import ru.minevo.playback.dap.DapRegistry
import ru.minevo.playback.source.SmbRangeEngineSource
import ru.minevo.playback.source.TrackSource
import ru.minevo.ui.player.PlaybackController
import ru.minevo.usb.UsbDacManager
import ru.minevo.usb.UsbDescriptorDump

/**
 * Bound as one application-wide instance, so the queue, the cached USB fd and every collector
 * launched in the init blocks live as long as the adapter. Only destroy() cancels the scope that
 * all of that work runs in.
 */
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
        /**
         * Vendor confidence labels that applyUsbDacSettings accepts before a vendor-wide raw-DSD
         * fact grants DSD32_MODE_RAW_VENDOR. Any other label, or a vendor without the raw flag,
         * falls through to DSD32_MODE_NONE.
         */
        private val ACTIVE_DSD32_VENDOR_CONFIDENCE =
            setOf("descriptor-confirmed", "player-confirmed",
                  "android-verified", "user-confirmed", "local-capture")
        private const val TICK_MS = 200L
        /**
         * Guards tickerEpoch together with positionJob and vizJob, so a start and a stop of the
         * position ticker racing each other can't leave two tickers published.
         */
        private val TICKER_LOCK = Any()
        private const val CASTING_POLL_MS = 1000L
        private const val CASTING_PUSH_SETTLE_MS = 2000L
        private const val CASTING_ADVANCE_GUARD_MS = 4_000L
        /**
         * Guards pendingVolumeTarget and volumeSyncInFlight, which together hand volume targets
         * from syncVolumeToEngine to the single drainVolumeSync worker.
         */
        private val VOLUME_SYNC_LOCK = Any()
        private const val VIZ_INTERVAL_MS = 130L

        /** Extracts the title from ICY "StreamTitle='...';" metadata; the title may hold apostrophes. */
        private val STREAM_TITLE_RE = Regex("StreamTitle='(.*?)';")
        private const val TAG = "EnginePlayer"

        // Copies the audio bytes to the output and reads the ICY metadata block that
        // follows every metaInt bytes, reporting a non-blank StreamTitle.
        @Throws(IOException::class)
        internal fun streamWithIcy(
            input: InputStream,
            output: OutputStream,
            metaInt: Int,
            isActive: () -> Boolean,
            onTitle: (String) -> Unit,
        ) {
            // remaining counts the audio bytes left before the next metadata block. Each read is
            // capped by both the buffer and that count, so a read never runs into the metadata.
            val buffer = ByteArray(8192)
            var remaining = metaInt
            // isActive is checked once per read, so a cancel takes effect only after the current
            // blocking read returns.
            while (isActive()) {
                // Example: metaInt 16000 gives reads of up to 8192, then up to 7808, so the count
                // reaches exactly zero at the metadata boundary even when reads return less.
                val toRead = minOf(buffer.size, remaining)
                val read = input.read(buffer, 0, toRead)
                // End of stream or a zero-byte read ends the copy quietly, without an exception
                // and without consuming metadata.
                if (read <= 0) break
                output.write(buffer, 0, read)
                remaining -= read
                // Until the count reaches zero only audio is copied; the metadata handling below
                // runs once per metaInt bytes.
                if (remaining != 0) continue
                // One length byte follows each audio run. -1 means the stream ended, and 0 means
                // this block carries no metadata but the audio count still resets.
                val lengthByte = input.read()
                if (lengthByte < 0) break
                if (lengthByte > 0) {
                    // Example: a length byte of 3 gives 48 metadata bytes. They are read in a loop
                    // because a single read may return fewer than asked.
                    val metaLength = lengthByte * 16
                    val metaBytes = ByteArray(metaLength)
                    var offset = 0
                    while (offset < metaLength) {
                        val r = input.read(metaBytes, offset, metaLength - offset)
                        // A stream that ends mid-block leaves the rest of metaBytes zero. The trim
                        // below removes those bytes, and the next outer read then ends the loop.
                        if (r < 0) break
                        offset += r
                    }
                    // Metadata is padded with NUL bytes up to its 16-byte length, so the padding
                    // is stripped before the title pattern is searched.
                    val meta = String(metaBytes, Charsets.UTF_8).trim('\u0000')
                    val match = STREAM_TITLE_RE.find(meta)
                    if (match != null) {
                        val title = match.groupValues[1].trim()
                        // Empty titles after trimming are not reported, so onTitle only ever
                        // receives a visible title.
                        if (title.isNotEmpty()) {
                            onTitle(title)
                        }
                    }
                }
                // The audio count resets after every metadata block, whether or not a title was
                // found.
                remaining = metaInt
            }
        }
    }

    /**
     * A SupervisorJob, so one failing collector, load or save does not cancel its siblings. The
     * handler below only logs the failure, and destroy() cancels this job to stop everything.
     */
    private val scopeJob: CompletableJob = SupervisorJob()
    @Volatile private var positionJob: Job? = null
    @Volatile private var vizJob: Job? = null
    /**
     * Main.immediate runs launches from the main thread without a dispatch hop. Work that needs IO
     * switches dispatcher explicitly in each launch.
     */
    internal val scope = CoroutineScope(
        Dispatchers.Main.immediate + scopeJob +
        CoroutineExceptionHandler { _, t -> android.util.Log.e("EnginePlayerAdapter", "coroutine failed", t) }
    )

    /**
     * The UI's single source of truth. Writers use update or copy, and the position ticker uses
     * its own compare-and-set loop, so concurrent writers don't lose each other's fields.
     */
    internal val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state

    /**
     * An empty array means there is no visualisation data; the viz job and stopPositionTicker both
     * reset it to empty when playback stops.
     */
    private val _vizData = MutableStateFlow(FloatArray(0))
    override val vizData: StateFlow<FloatArray> = _vizData

    private val _signalPath = MutableStateFlow(SignalPathState())
    override val signalPath: StateFlow<SignalPathState> = _signalPath

    /**
     * Time of the ticker's last wire re-check. startPositionTicker resets it to 0, so the first
     * tick of a new playback session checks at once.
     */
    @Volatile private var lastWireCheckMs = 0L

    // Baselines of the wire-telemetry counters; -1 means not captured yet.
    @Volatile private var wireBaselineRendered = -1L
    /**
     * These baselines pair with wireBaselineRendered; verdict inputs compare the live counters
     * against them as deltas.
     */
    @Volatile private var wireBaselineUnderrun = -1L
    @Volatile private var wireBaselineGaps = -1L
    @Volatile private var wireBaselineRebuilds = -1L

    /**
     * Set by handleDsdModeFallback when the engine fell back to PCM. It keeps reporting that
     * fallback on every evaluation until rearmWireVerification clears it.
     */
    private var wireStickyAdapterFallback = false
    /**
     * Once true it stays true across evaluations, ORed with the live rate comparison in
     * evaluateWireNow, until rearmWireVerification clears it.
     */
    internal var wireStickyRateMismatch = false

    /**
     * The route signature the counter baselines belong to. When evaluateWireNow sees a different
     * signature, it recaptures the baselines and reports PENDING.
     */
    private var wireBaselineSignature: String? = null

    /**
     * The verdict last published into the signal path. refreshWireVerdictIfChanged rebuilds the
     * path only when a fresh verdict differs from it.
     */
    private var wireLast: WireVerification? = null

    /**
     * Becomes true once half a second of frames has been rendered past the baseline, and is passed
     * to the verdict evaluator as the warm-up input.
     */
    private var wireWarmupDone = false

    /**
     * The order tracks are played in, shuffled when shuffle is on. index points into it and is -1
     * when nothing is selected.
     */
    internal var queue: List<Track> = emptyList()
    /**
     * The unshuffled order. It restores order when shuffle is turned off and is saved with the
     * session, falling back to queue when empty.
     */
    private var originalQueue: List<Track> = emptyList()
    internal var index = -1

    /**
     * Built on first use, since only the folder-continuation path needs it.
     */
    private val folderQueueBuilder by lazy { FolderQueueBuilder(sourceBrowser, metadataProvider) }
    /**
     * Stops a second folder continuation from starting while one is still listing folders; a
     * finally block in handleQueueEnd resets it.
     */
    private var folderAppendInFlight = false
    /**
     * Whether playback continues into the next sibling folder when the queue ends. It is set by
     * playFromList and restored from a saved session.
     */
    private var folderChainActive = false

    /**
     * True when the armed successor is another track of the same ISO image, prepared inside the
     * engine. There is then no preloaded pfd or range reader to hand over.
     */
    private var gaplessIsoInPlace = false

    /**
     * Holds the pending debounced save, so persistDspState can cancel it and start over.
     */
    private var dspPersistJob: Job? = null

    /**
     * Set by handleGaplessTransition. The ticker's boundary auto-advance waits until 3 s after it,
     * so one boundary is not crossed twice.
     */
    private var lastGaplessTransitionAtMs = 0L

    /**
     * Queue index of the armed gapless successor, or -1 when none is armed. While it is set,
     * handleCompletion treats completions as stale and releaseOutputSafely keeps the output.
     */
    @Volatile internal var gaplessNextIndex = -1

    /**
     * The queue index that was current when the preload was armed.
     */
    @Volatile internal var gaplessForIndex = -1
    /**
     * In transition mode 2, isGaplessPreloadAllowed refuses preloading.
     */
    @Volatile internal var gaplessTransitionMode = 0

    /**
     * True while a multi-source or path preload is being opened, so the ticker does not start a
     * second one.
     */
    @Volatile internal var gaplessPreloading = false
    /**
     * How long the last multi-source preload took, clamped to 300..30000 ms. The ticker arms the
     * next preload when the remaining time drops below three times this plus 3 s, and never below
     * 12 s.
     */
    @Volatile internal var gaplessPreloadMs = 2000L

    /**
     * The staged SMB source and handle of a preloaded successor. handleGaplessTransition adopts
     * them, and cancelPendingGaplessPreload releases them.
     */
    internal var gaplessRangeSource: SmbRangeEngineSource? = null
    internal var gaplessRangeHandle: SmbRangeEngineSource.PreloadHandle? = null
    /**
     * Descriptor of a preloaded local successor. It becomes currentPfd on a gapless transition and
     * is closed when the preload is cancelled.
     */
    internal var gaplessPfd: ParcelFileDescriptor? = null
    /**
     * trackIsoKey of the ISO image now loaded. It identifies same-image switches and gates
     * in-place preloads.
     */
    internal var currentIsoSourceKey: String? = null
    /**
     * The read-side descriptor the engine reads from. Each open closes the old one only after the
     * engine has accepted the new one.
     */
    internal var currentPfd: ParcelFileDescriptor? = null
    /**
     * Write side of the HTTP pipe. closeCurrentSource closes it, which ends the engine's input for
     * a piped stream.
     */
    internal var currentWritePfd: ParcelFileDescriptor? = null
    /**
     * The SMB range source feeding the engine, or null for fd, path and DLNA sources.
     */
    private var currentSource: TrackSource? = null
    private var dlnaRangeReader: DlnaRangeReader? = null
    /**
     * Suppresses scheduleSaveSession while a saved session is reloaded, so half-restored state is
     * not written back. finishSessionRestore clears it.
     */
    internal var isRestoringSession = false
    /**
     * Set by playFromList so the next load never counts as a same-ISO switch, even when the ISO
     * key matches the loaded image.
     */
    private var freshQueue = false

    /**
     * True from the start of a load until finishSourceOpening runs for the same generation. Play
     * presses and completions that arrive meanwhile are deferred instead of acted on.
     */
    @Volatile internal var isSourceOpening = false
    /**
     * Records a completion that arrived during an open. finishSourceOpening acts on it once the
     * open is done.
     */
    @Volatile private var deferredCompletionDuringOpen = false

    /**
     * One-shot flags for the "DAC ready" and "DAC missing" user messages, so each is shown once.
     */
    @Volatile internal var hasShownDacReady = false
    @Volatile private var hasShownDacMissing = false

    /**
     * Bumped by every start and stop of the ticker. A starting ticker publishes its jobs only if
     * no later call has changed it.
     */
    private var tickerEpoch = 0
    private var seekJob: Job? = null
    /**
     * Generation of the latest seek. A queued seek body that finds a newer value does nothing.
     */
    internal var seekSeq = 0

    internal var sessionSaveJob: Job? = null

    /**
     * Time of the last successful push to a cast device. Position polling is skipped for 2 s after
     * it.
     */
    @Volatile private var lastCastingPushMs = 0L

    /**
     * Set only on a transient focus loss during playback. A later focus gain resumes only while it
     * is still set, and user actions and explicit loads clear it.
     */
    @Volatile private var pausedByFocusLoss = false

    /**
     * Set when play is pressed while a source is still opening. loadCurrentAndPlay clears it,
     * since an explicit load replaces the request.
     */
    @Volatile internal var pendingPlayRequest = false

    /**
     * Bumped by every loadCurrentAndPlay. Load bodies, deferred completions and folder
     * continuations compare their captured value against it to detect that they are stale.
     */
    @Volatile internal var loadGeneration: Int = 0

    /**
     * The coroutine running the current radio stream; stopRadio cancels it.
     */
    private var radioJob: Job? = null
    internal var currentRadioOkHttpResponse: Response? = null

    /**
     * Makes exitApp run its shutdown once, even if it is called again before the process exits.
     */
    @Volatile private var isExiting = false

    @Volatile internal var lastSleepTimerAction: SleepTimerAction = SleepTimerAction.PAUSE
    /**
     * Time of the last cast completion. Position-based end detection waits 4 s after it, so one
     * track end is not counted twice.
     */
    @Volatile internal var lastCastingAdvanceMs = 0L
    /**
     * Incremented on every focus loss. loadCurrentAndPlay passes a snapshot of it to the load
     * sequence as focusAtLoad.
     */
    @Volatile internal var focusLossSeq = 0

    /**
     * Mirrored from settings. With it off, focus events are ignored and focus is neither requested
     * nor held.
     */
    @Volatile internal var autoFocusEnabled = true
    /**
     * Mirrored from settings. With it on, pausing keeps the output open, and resume may play
     * without resetting the stream.
     */
    @Volatile internal var keepAliveEnabled = true

    /**
     * The STREAM_MUSIC level saved by applySafeStartVolume before capping it, or null when nothing
     * is saved.
     */
    @Volatile private var savedSystemVolumeForUsb: Int? = null

    /**
     * The plain USB connection used only when no raw fd could be obtained for the DAC.
     */
    private var usbConnection: UsbDeviceConnection? = null
    /**
     * The looping keep-alive AudioTrack, or null when it is not running.
     */
    private var usbKeepAlive: AudioTrack? = null

    /**
     * True while the Bluetooth override has switched DSP off. canEnablePipeline refuses enables
     * while it holds.
     */
    @Volatile private var btDspBypassActive = false
    @Volatile internal var btOverrideActive = false

    /**
     * The DAC whose permission request is outstanding. resumeAfterUsbPermission plays once the
     * grant matches it.
     */
    @Volatile private var pendingUsbPermissionDacId: String? = null

    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The listener that focus requests register. All focus events are dropped while automatic
     * focus handling is off.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (!autoFocusEnabled) return@OnAudioFocusChangeListener
        Log.d("EnginePlayer", "AudioFocus change: $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                hasAudioFocus = true
                // Regaining focus re-syncs at full scale, which undoes an earlier duck to 0.3.
                syncVolumeToEngine()
                // Playback resumes only after a transient loss, never while casting, and the flag
                // is cleared before resuming so the gain can't resume twice.
                if (pausedByFocusLoss && !_state.value.isCasting) {
                    pausedByFocusLoss = false
                    Log.d("EnginePlayer", "AudioFocus regained: resuming after transient loss")
                    transition("audiofocus_gain") { focusGainResume(this) }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                sessionEventLog.record("audio focus lost (permanent)")
                hasAudioFocus = false
                // The sequence moves on every loss, so a load that started before this loss can
                // tell it happened.
                focusLossSeq++
                pausedByFocusLoss = false  // permanent loss — do NOT auto-resume
                if (_state.value.isPlaying) {
                    // Permanent loss pauses and then releases the output rather than only pausing
                    // it.
                    transition("audiofocus_loss") { focusLossRelease(this) }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                sessionEventLog.record("audio focus lost (transient)")
                hasAudioFocus = false
                // Unlike a permanent loss, a transient one pauses and marks pausedByFocusLoss, so
                // a later gain resumes playback.
                focusLossSeq++
                if (_state.value.isPlaying) {
                    pausedByFocusLoss = true
                    transition("audiofocus_loss_transient") { focusLossPause(this) }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Ducking scales the software volume to 30%. Example: on a USB DAC at volume 0.5
                // the engine target becomes 0.15 until focus is regained.
                syncVolumeToEngine(0.3f)
            }
        }
    }

    /**
     * Updated by requests, abandons and focus events. requestAudioFocus skips the system call
     * while this is true.
     */
    internal var hasAudioFocus = false

    /**
     * Only the UI-visible DSP switches and bands live here. Slider values such as balance and
     * cutoffs go straight to the engine.
     */
    internal val _dspState = MutableStateFlow(DspState())
    override val dspState: StateFlow<DspState> = _dspState.asStateFlow()

    /** Shared HTTP client for network audio streams. Read timeout 0 means no read timeout. */
    internal val streamClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Fixed to true, so the init block always enables the native DSD watchdog.
     */
    private val dsdV2Enabled: Boolean = true
    /**
     * Per-DAC ceiling on the DSD mode, keyed by dacKey() and learned from capability fallbacks on
     * the USB route. A concurrent map, since fallbacks and mode changes may come from different
     * coroutines.
     */
    private val learnedDsdMode: ConcurrentHashMap<String, Int> =
        ConcurrentHashMap()
    /**
     * The last non-PCM DSD setting seen. A different one clears every learned ceiling; -1 means no
     * setting has been seen yet.
     */
    @Volatile private var lastSeenDsdSetting: Int = -1

    /**
     * -1 means no raw fd is cached. getAndSet(-1) in releaseCachedRawFd hands the old fd to
     * exactly one closer.
     */
    private val cachedRawFd = AtomicInteger(-1)
    /**
     * The DAC the cached fd or connection belongs to. A different DAC forces a reopen in
     * openUsbDac.
     */
    @Volatile private var cachedConnDacId: String? = null
    @Volatile private var cachedConnNode: String? = null

    /**
     * The descriptor dump for the last DAC key, held only when the dump was full.
     */
    private val descriptorCache = AtomicReference<DescriptorCache?>(null)
    /**
     * 0 means no Bluetooth rate is applied. applyBtRateOverride skips a rate equal to this.
     */
    private var appliedBtRate: Int = 0

    /**
     * The DSP global switch as it was before the Bluetooth bypass turned it off, restored when
     * routing leaves Bluetooth.
     */
    @Volatile private var preBtDspEnabled = false

    /** NaN means no volume target is pending for the sync worker. */
    @Volatile private var pendingVolumeTarget: Float = Float.NaN
    /**
     * True while a drainVolumeSync worker owns the queue; syncVolumeToEngine starts a new worker
     * only when this is false.
     */
    @Volatile private var volumeSyncInFlight: Boolean = false
    /**
     * The last target handed to the worker. -1 forces the next sync, since any target in 0..1
     * differs from it by at least 1.
     */
    @Volatile internal var lastSyncedVolume: Float = -1f
    /**
     * The software volume in 0..1. It is used as the engine target on USB and DAP-native routes.
     */
    @Volatile internal var playerVolume: Float = 1.0f

    // Bodies of onCurrentTrackChanged and onOutputDeviceChanged; each keeps the last track id or
    // device type it logged.
    private val trackChangeCollector = TrackChangeCollector(Ref.ObjectRef(), this)
    /**
     * The Ref holds the last device type this collector logged.
     */
    private val deviceRouteCollector = DeviceRouteCollector(Ref.ObjectRef(), this)

    init {
        runCatching {
            // Any failure setting the trace path is swallowed, so construction goes on without
            // trace persistence.
            engine.setUsbTracePersistPath(File(appContext.filesDir, "usb_trace.log").absolutePath)
        }
    }

    init {
        // The watchdog and analysis switches are set before any collector starts, so the first
        // load already sees them.
        engine.setNativeDsdWatchdogEnabled(dsdV2Enabled)
        // Analysis starts enabled.
        engine.setAnalysisEnabled(true)
        // Applies DAP parameters through AudioManager; reports whether the call succeeded.
        engine.dapParamsHandler = { params ->
            runCatching { audioManager.setParameters(params) }.isSuccess
        }

        scope.launch {
            // Keeps gaplessTransitionMode in step with the setting.
            audioSettings.gaplessTransitionMode.collect(GaplessModeCollector(this@EnginePlayerAdapter))
        }

        scope.launch {
            // Every engine event goes through EngineEventCollector, one at a time in the
            // collection order.
            engine.events.collect { event ->
                handleEngineEvent(event)
            }
        }

        scope.launch {
            // Monitoring starts before the saved device id is read and applied as the selected
            // DAC.
            usbDacManager.startMonitoring()
            val savedId = audioSettings.usbDeviceId.first()
            usbDacManager.setSelectedDeviceId(savedId)
        }

        scope.launch {
            // Permission changes go to UsbPermissionCollector.
            usbDacManager.permissionState.collect { permissions ->
                onUsbPermissionChanged(permissions)
            }
        }

        // ── Initial volume sync ──────────────────────────────────────────
        syncVolumeToEngine()

        scope.launch {
            // Focus requests and focus events check this flag on every call, so a change takes
            // effect on the next event.
            audioSettings.autoRequestAudioFocus.collect { enabled ->
                autoFocusEnabled = enabled
            }
        }

        scope.launch {
            // The collector keeps keepAliveEnabled in step with the setting.
            audioSettings.keepAudioEngineAlive.collect(KeepAliveCollector(this@EnginePlayerAdapter))
        }

        scope.launch {
            // Applies each stored volume change to the engine and the state; bit-perfect mode then
            // forces it back to 1.0 through the combine collector below.
            audioSettings.playerVolume.collect(VolumeCollector(this@EnginePlayerAdapter))
        }

        // ── Bit-perfect mode enforcement ──────────────────────────────────
        // Combines bitPerfect, sampleRateMode and fixedSampleRate; in bit-perfect
        // mode the software volume is forced to 1.0.
        scope.launch {
            // A rate mode of "fixed" counts as bit-perfect here even with the switch off.
            // fixedSampleRate only re-triggers the combine.
            kotlinx.coroutines.flow.combine(
                audioSettings.bitPerfectEnabled,
                audioSettings.sampleRateMode,
                audioSettings.fixedSampleRate,
            ) { enabled, rateMode, _ -> enabled || rateMode == "fixed" }
                .collect { bitPerfectActive ->
                    if (bitPerfectActive) {
                        // Force max software volume → bypass scaler
                        engine.setVolume(1.0f)
                    } else {
                        // Restore normal user volume
                        val current = audioSettings.playerVolume.first()
                        // The stored volume is re-read and lastSyncedVolume is cleared, so the
                        // sync below is not skipped as unchanged after the forced 1.0.
                        playerVolume = current.coerceIn(0f, 1f)
                        lastSyncedVolume = -1f
                        syncVolumeToEngine()
                    }
                    Log.i(
                        "PlayerAdapter",
                        "Bit-perfect ${if (bitPerfectActive) "ON — software volume bypassed" else "OFF — software volume re-applied"}",
                    )
                }
        }

        // The same three settings reach the engine's rate mode and the DSP state's bit-perfect flag.
        scope.launch {
            // One combiner instance serves the whole collection.
            val combiner = DspSettingsCombiner()
            combine(
                audioSettings.bitPerfectEnabled,
                audioSettings.sampleRateMode,
                audioSettings.fixedSampleRate,
            ) { bitPerfect, mode, rate -> combiner(bitPerfect, mode, rate) }
                .collect(DspSyncCollector(this@EnginePlayerAdapter))
        }

        // Restore the saved DSP state on startup.
        scope.launch {
            // 15 matches the loop bound in pushEqConfig, and the band count is set before the
            // saved bands are pushed.
            engine.setDspEqBandCount(15)
            val state = audioSettings.dspState.first()
            // Only the first stored snapshot is applied; later settings changes don't re-run this
            // restore.
            restoreDspState(state)
        }

        // Restore the saved session.
        scope.launch {
            // Restoring launches a paused load, so a saved track is ready without starting
            // playback.
            restoreSavedSession()
        }

        scope.launch {
            var lastTrackId: Any? = null
            // onCurrentTrackChanged fires once per distinct track id rather than on every state
            // update. A switch to no track counts as a change too.
            _state.collect { playbackState ->
                val trackId = playbackState.currentTrack?.id
                if (trackId != lastTrackId) {
                    lastTrackId = trackId
                    onCurrentTrackChanged(playbackState)
                }
            }
        }

        // The monitor is started before its deviceInfo and disconnect flows are collected below.
        audioDeviceMonitor.start()

        scope.launch {
            var lastDeviceType: AudioOutputType? = null
            // Like the track watcher, this reacts only when the device type changes, not on every
            // device info update.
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
            var wasCasting = false
            // wasCasting is threaded through handleCastingConnection, so the collector can tell a
            // session starting from one ending.
            castingRepository.connectionState.collect { connection ->
                wasCasting = handleCastingConnection(connection, wasCasting)
            }
        }

        scope.launch {
            castingRepository.trackEnded.collect {
                onCastTrackEnded()
            }
        }

        // Each expiry launches its own coroutine in the adapter scope.
        sleepTimer.onTimerExpired = {
            scope.launch {
                onSleepTimerExpired()
            }
        }
        // The restore is called after the expiry callback is assigned.
        sleepTimer.restoreIfNeeded()

        scope.launch {
            // Also remembers the timer's action for runSleepTimer.
            sleepTimer.currentState.collect(SleepTimerStateCollector(this@EnginePlayerAdapter))
        }

        scope.launch {
            // Copies the remaining time into the state for the UI; it does not go through update,
            // so it is a plain overwrite.
            sleepTimer.remainingMs.collect { remaining ->
                _state.value = _state.value.copy(sleepTimerRemainingMs = remaining)
            }
        }
    }

    init {
        // Slow transitions are recorded in the session event log, with FAILED appended when the
        // transition failed.
        engine.onSlowTransition = { reason, dur, failed ->
            sessionEventLog.record(
                "transition $reason: ${dur}ms${if (failed) " FAILED" else ""} (slow)"
            )
        }
        // The engine receives the adapter scope to run transitions in, and the lease-based calls
        // throughout depend on that.
        engine.startTransitions(scope)
    }

    // Result of preparing the output backend before playback starts
    internal enum class BackendSetup {
        /**
         * A DAC is open and the engine output is USB_RAW.
         */
        USB_READY,
        /**
         * No DAC is attached; playback uses the Oboe or DAP-native backend.
         */
        SYSTEM_OK,
        /**
         * A DAC is attached but can't be used yet, for example while permission is pending.
         * Callers stop instead of playing.
         */
        DAC_UNAVAILABLE,
    }

    // Descriptor dump cached per connection key.
    private data class DescriptorCache(val key: String, val dump: UsbDescriptorDump)

    // ── Handlers of the init blocks: their bodies are the collectors beside this class ──

    private suspend fun handleEngineEvent(event: AudioEngineEvent) = EngineEventCollector(this).emit(event)

    /**
     * A new collector instance is created for every permission map.
     */
    private suspend fun onUsbPermissionChanged(permissions: Map<String, Boolean>) =
        UsbPermissionCollector(this).emit(permissions)

    private suspend fun onCurrentTrackChanged(playbackState: PlaybackState) =
        trackChangeCollector.emit(playbackState)

    private suspend fun onOutputDeviceChanged(info: DeviceInfo) = deviceRouteCollector.emit(info)

    private suspend fun onOutputDisconnected(type: AudioOutputType) = DeviceDisconnectCollector(this).emit(type)

    /** Returns whether a cast session is running after [connection], to be passed back in next time. */
    private suspend fun handleCastingConnection(connection: CastingConnectionState, wasCasting: Boolean): Boolean {
        /**
         * A BooleanRef lets the collector write the new casting flag back through element.
         */
        val casting = Ref.BooleanRef().apply { element = wasCasting }
        CastingStateCollector(this, casting).emit(connection)
        return casting.element
    }

    private suspend fun onCastTrackEnded() = CastingCompletionCollector(this).emit(Unit)

    private suspend fun onSleepTimerExpired() = runSleepTimer()

    /**
     * Order matters here. Tickers and jobs are cancelled, then the session is saved while the
     * queue and state still hold values, and only then are the scope and engine torn down.
     */
    fun destroy() {
        Log.i("EnginePlayer", "destroy() — shutting down adapter")
        abandonAudioFocus()
        audioDeviceMonitor.stop()
        runCatching { usbDacManager.stopMonitoring() }
        stopPositionTicker()
        radioJob?.cancel()
        sessionSaveJob?.cancel()
        vizJob?.cancel()
        // runBlocking blocks the calling thread until the save finishes, so destroy returns with
        // the session stored.
        runBlocking(Dispatchers.IO) { savePlaybackSessionNow() }
        // Cancelling the supervisor ends every collector, ticker and pending transition launched
        // in the scope.
        scopeJob.cancel()
        runCatching { engine.dispose() }
    }

    override fun exitApp() {
        // The flag is set before any work, so a second call during the delayed exit returns at
        // once.
        if (isExiting) return
        isExiting = true
        Log.i("EnginePlayer", "exitApp() — shutting down audio engine")
        stopRadio()
        sleepTimer.cancel()
        closeCurrentSource()
        // The session save and engine dispose run synchronously on IO before the process is
        // scheduled to exit.
        runBlocking(Dispatchers.IO) {
            savePlaybackSessionNow()
            runCatching { engine.dispose() }
        }
        // The cast disconnect is launched on the scope, which exitApp does not cancel.
        scope.launch(Dispatchers.IO) { runCatching { castingRepository.disconnect() } }
        appContext.stopService(Intent(appContext, MinevoService::class.java))
        // The process exits 400 ms later from the main looper, after the service stop has been
        // issued.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
            {
                System.exit(0)
            },
            400L,
        )
    }

    /**
     * Example: vendor 0x20B1 with product 0x0008 gives "20b1:0008". The result is null when no DAC
     * is attached, and then nothing is learned or capped.
     */
    private fun dacKey(): String? = usbDacManager.currentDac.value
        ?.let { "%04x:%04x".format(it.vendorId, it.productId) }

    // Caps the user's DSD mode at what the current DAC was seen to accept; a changed setting forgets those limits.
    fun applyDsdModeToEngine(userMode: DsdMode) {
        // Example with a learned ceiling of 1 for this DAC: a request of 2 reaches the engine as
        // 1, while a request of 1 passes unchanged.
        var effectiveDsdMode = userMode.native
        // PCM requests bypass learning and capping entirely.
        if (effectiveDsdMode != DsdMode.PCM.native) {
            if (lastSeenDsdSetting != effectiveDsdMode) {
                lastSeenDsdSetting = effectiveDsdMode
                // Changing the non-PCM setting forgets the ceilings of every DAC, so a new choice
                // is tried on the hardware again.
                learnedDsdMode.clear()
            }
            val learned = dacKey()?.let(learnedDsdMode::get)
            if (learned != null && learned < effectiveDsdMode) effectiveDsdMode = learned
        }
        engine.setDsdMode(ru.minevo.audioengine.DsdMode.byNative(effectiveDsdMode))
    }

    suspend fun handleDsdModeFallback(event: AudioEngineEvent.DsdModeFallback) {
        // Re-arming comes first because it clears the sticky flags; the adapter-fallback flag is
        // then set for this fallback.
        rearmWireVerification()
        val requested = event.requested.native
        val actual = event.actual.native
        wireStickyAdapterFallback = (actual == DsdMode.PCM.native)
        Log.w("EnginePlayer", "DSD mode fallback: native $requested → $actual")
        sessionEventLog.record("DSD fallback: ${event.requested.name} → ${event.actual.name}")
        // Only capability fallbacks on the USB route with a real change teach a ceiling. Other
        // reasons affect this playback only, and the user's stored choice is never changed.
        if (engine.isUsbRoute() && event.reason == FallbackReason.CAPABILITY && actual != requested) {
            dacKey()?.let { learnedDsdMode[it] = actual }
            sessionEventLog.record(
                "DSD fallback: ${event.requested.name} → ${event.actual.name} " +
                    "(свойство ЦАПа, выбор пользователя не изменён)",
            )
        }
        // The text for the mode actually used is built first, then embedded in a message chosen by
        // the mode that was requested.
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

        // The duration is resolved afresh, CUE-aware, and is published together with the error and
        // a zeroed position.
        val duration = resolveDuration(_state.value.currentTrack, engine.getDurationMs())
        _state.update { it.copy(error = message, positionMs = 0L, durationMs = duration) }
        refreshSignalPath()
    }

    override fun playFromList(tracks: List<Track>, index: Int, continueToNextFolder: Boolean) {
        stopRadio()
        // Each new list decides on its own whether to chain into the next folder.
        folderChainActive = continueToNextFolder
        originalQueue = tracks
        // Example: index 7 in a 5-track list starts at 4. An empty list gives 0, and
        // loadCurrentAndPlay then finds no track and returns.
        val startIndex = index.coerceIn(0, (tracks.lastIndex).coerceAtLeast(0))
        // Shuffle puts the chosen track first, so its index becomes 0.
        if (_state.value.shuffleEnabled && tracks.size > 1) {
            val (shuffled, idx) = buildShuffledQueue(tracks, startIndex)
            queue = shuffled
            this.index = idx
        } else {
            queue = tracks
            this.index = startIndex
        }
        // Marks the load as fresh, so it is never treated as a same-ISO switch.
        freshQueue = true
        loadCurrentAndPlay()
    }

    override fun playRadioStation(station: RadioStation) {
        stopRadio()
        // Set before the stream starts, so play presses and completions during connection are
        // deferred like a file open.
        isSourceOpening = true
        deferredCompletionDuringOpen = false
        // The station becomes a one-track queue holding a synthesised Track with zero duration.
        // The UI shows the country as artist, or a default label when the country is blank.
        val track = Track(
            id = station.stationUuid,
            title = station.name,
            artist = station.country.ifBlank { appContext.getString(R.string.app_radio_default) },
            album = appContext.getString(R.string.app_radio_default),
            durationMs = 0,
            uri = Uri.parse(station.streamUrl),
            artworkUri = station.favicon.takeIf { it.isNotBlank() }?.let { Uri.parse(it) },
            format = AudioFormat.UNKNOWN,
            sourceKind = MusicSourceKind.RADIO,
        )
        // Per-track sources from the previous item are released before the queue is replaced.
        closeCurrentSource()
        queue = listOf(track)
        originalQueue = queue
        index = 0
        _state.update {
            it.copy(
                currentTrack = track,
                queue = queue,
                currentIndex = 0,
                isPlaying = false,
                positionMs = 0L,
                durationMs = 0L,
                icyTitle = null
            )
        }
        // The stream runs on IO in radioJob, so stopRadio can cancel it.
        radioJob = scope.launch(Dispatchers.IO) { runRadioStation(station) }
    }

    // ---------------------------------------------------------------------------------
    // PlaybackController interface
    // ---------------------------------------------------------------------------------

    override fun playPause() {
        // Any user play or pause cancels an automatic resume after focus loss.
        pausedByFocusLoss = false

        // ── Chromecast casting mode ──
        if (_state.value.isCasting) {
            // When casting, only the remote device is driven. The local engine and focus are left
            // alone, and the state and ticker follow the remote command.
            scope.launch {
                if (_state.value.isPlaying) {
                    castingRepository.pause()
                    stopPositionTicker()
                    _state.update { it.copy(isPlaying = false) }
                } else {
                    castingRepository.play()
                    _state.update { it.copy(isPlaying = true) }
                    startPositionTicker()
                }
            }
            return
        }

        // The state flips to paused before the engine pause runs, so the UI responds at once.
        if (_state.value.isPlaying) {
            stopPositionTicker()
            _state.update { it.copy(isPlaying = false) }

            transition("user_pause") {
                pause()

                // The session is saved on IO once the pause is done.
                scope.launch(Dispatchers.IO) {
                    savePlaybackAfterPlayPause()
                }

                // Without keep-alive a pause also releases the output and focus.
                // releaseOutputSafely still skips the release during an open or with an armed
                // successor.
                if (!keepAliveEnabled) {
                    releaseOutputSafely(this, "user_pause")
                    abandonAudioFocus()
                }
            }
        } else {
            // Paused: resume radio stream from current track
            val currentTrack = _state.value.currentTrack
            // A radio track whose job has ended is restarted as a new station connection rather
            // than resumed.
            if (currentTrack != null &&
                isRadio(currentTrack) &&
                radioJob?.isActive != true
            ) {
                resumeRadioFromTrack(currentTrack)
                return
            }

            // With no current track, playback starts from the head of the queue; an empty queue
            // does nothing.
            if (currentTrack == null) {
                if (queue.isEmpty()) return
                index = 0
                loadCurrentAndPlay()
                return
            }

            if (isSourceOpening) {
                // A file open is in progress: defer this request.
                android.util.Log.w("EnginePlayer", "playPause: deferred during source opening")
                // The request is deferred for the load under way to use; a later explicit load
                // clears it.
                pendingPlayRequest = true
                return
            }

            // Lease held across the entire resume.
            transition("user_resume") {
                try {
                    // With keep-alive the output stays open, so a stopped engine can play without a stream reset.
                    val outputKeptAlive = keepAliveEnabled && !engine.isPlaying()
                    // Backend setup runs on every resume, so a DAC attached or detached while
                    // paused is picked up.
                    val setup = configureUsbBackend(this)
                    when (setup) {
                        // A DAC that can't be used ends the resume; usbSetupFailed has already
                        // posted a message, and isPlaying stays false.
                        BackendSetup.DAC_UNAVAILABLE -> return@transition
                        BackendSetup.USB_READY, BackendSetup.SYSTEM_OK -> {
                            requestAudioFocus()
                            if (outputKeptAlive) {
                                play()
                            } else {
                                // Otherwise the stream is reset before play, so the output
                                // restarts from a clean state.
                                resetStream()
                                play()
                            }
                        }
                    }
                    startPlaybackService()

                    // isPlaying goes true only after play succeeded, and the ticker, which loops
                    // on that flag, starts after it.
                    _state.update { it.copy(isPlaying = true) }
                    startPositionTicker()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    android.util.Log.e("EnginePlayer", "playPause: resume failed: ${e.message}", e)
                    // Roll back isPlaying.
                    _state.update { it.copy(isPlaying = false) }
                }
            }
        }
    }

    override fun next() {
        pausedByFocusLoss = false
        if (queue.isEmpty()) return
        // Past either end without repeat (-1) the current track stays selected.
        index = nextIndex(forward = true).takeIf { it >= 0 } ?: return
        loadCurrentAndPlay()
    }

    override fun previous() {
        pausedByFocusLoss = false
        if (queue.isEmpty()) return
        // Previous always steps one back and never restarts the current track from its beginning.
        index = nextIndex(forward = false).takeIf { it >= 0 } ?: return
        loadCurrentAndPlay()
    }

    override fun seekTo(positionMs: Long) {
        // The optimistic position is written before the casting check, so both paths show the
        // target at once.
        pausedByFocusLoss = false
        // Optimistic UI update — always reflect user intent immediately.
        _state.update { it.copy(positionMs = positionMs) }

        // ── Chromecast: remote seek, cancelling any pending one ──
        if (_state.value.isCasting) {
            seekJob?.cancel()
            // Only the latest cast seek runs; an earlier pending one is cancelled.
            seekJob = scope.launch {
                val track = _state.value.currentTrack
                // CUE positions are relative to the track, while the device and the engine work in
                // file positions. Example: seeking to 30 000 ms in a track that starts at 180 000
                // ms sends 210 000 ms.
                val adjustedMs = if (track?.isCueTrack == true) {
                    positionMs + track.cueOffsetMs
                } else {
                    positionMs
                }
                castingRepository.seek(adjustedMs)
            }
            return
        }

        val track = _state.value.currentTrack
        val adjustedMs = if (track?.isCueTrack == true) {
            positionMs + track.cueOffsetMs
        } else {
            positionMs
        }

        // Generation-tagged: superseded seek riders cannot execute after a newer seek.
        val myGeneration = ++seekSeq
        transition("user_seek") {
            // Staleness check inside the queue — a newer seek already enqueued will
            // carry its own generation; this body is silently discarded if outdated.
            if (seekSeq != myGeneration) return@transition

            try {
                // Seek failures are ignored, and the optimistic position stays on screen.
                seekToMs(adjustedMs)
            } catch (_: Exception) {}
        }
    }

    override fun toggleShuffle() {
        // With no queue at all only the flag flips; it applies to the next list through
        // playFromList.
        if (queue.isEmpty() && originalQueue.isEmpty()) {
            _state.update { it.copy(shuffleEnabled = !it.shuffleEnabled) }
            return
        }
        if (originalQueue.isEmpty()) {
            // A queue restored without an original order adopts the current order as original.
            originalQueue = queue.toList()
        }
        // A track preloaded for gapless play followed the old order.
        cancelPendingGaplessPreload()
        val currentShuffle = _state.value.shuffleEnabled
        if (!currentShuffle) {
            // The current track's place in the original order becomes the head of the new shuffled
            // queue.
            val savedOriginalIndex = indexInOriginalQueue()
            val (shuffled, newIndex) = buildShuffledQueue(originalQueue, savedOriginalIndex)
            queue = shuffled
            index = newIndex
            _state.update { it.copy(shuffleEnabled = true, queue = shuffled, currentIndex = newIndex) }
        } else {
            val track = _state.value.currentTrack
            val unshuffled = originalQueue.toList()
            val newIndex = if (track != null) {
                // Turning shuffle off looks up the current track by id and path in the original
                // order. If it isn't there, the old index is clamped into the list.
                unshuffled.indexOfFirst { it.matchesTrack(track) }.takeIf { it >= 0 } ?: index.coerceIn(0, unshuffled.lastIndex.coerceAtLeast(0))
            } else {
                index.coerceIn(0, unshuffled.lastIndex.coerceAtLeast(0))
            }
            queue = unshuffled
            index = newIndex
            _state.update {
                it.copy(shuffleEnabled = false, queue = unshuffled, currentIndex = newIndex, currentTrack = unshuffled.getOrNull(newIndex) ?: track)
            }
        }
    }

    override fun cycleRepeatMode() {
        val next = _state.value.repeatMode.next()
        _state.update { it.copy(repeatMode = next) }
        // REPEAT_ONE шагает в тот же файл — preload следующего трека неприменим.
        // OFF after ALL: the first track preloaded to wrap around no longer follows the last.
        if (next != RepeatMode.ALL) cancelPendingGaplessPreload()
    }

    override fun startSleepTimer(minutes: Int, action: SleepTimerAction) {
        sleepTimer.start(minutes, action)
    }

    override fun cancelSleepTimer() {
        sleepTimer.cancel()
    }

    override fun replaceQueue(tracks: List<Track>, keepIndex: Int) {
        // An empty replacement is ignored, and keepIndex is clamped into the new list.
        if (tracks.isEmpty()) return
        val idx = keepIndex.coerceIn(0, tracks.lastIndex)
        val incoming = tracks[idx]
        val playingNow = _state.value.currentTrack
        // Keep the metadata already shown for the track that is playing right now.
        val mergedCurrent = if (playingNow != null && playingNow.sourcePath == incoming.sourcePath) {
            incoming.copy(
                title = playingNow.title,
                artist = playingNow.artist,
                album = playingNow.album,
                durationMs = playingNow.durationMs,
            )
        } else {
            incoming
        }
        // The merged entry replaces the incoming one in both the original and the play order.
        val newQueue = tracks.toMutableList()
        newQueue[idx] = mergedCurrent
        originalQueue = newQueue
        // As in playFromList, shuffling keeps the kept track first.
        if (_state.value.shuffleEnabled && newQueue.size > 1) {
            val (shuffled, newIndex) = buildShuffledQueue(newQueue, idx)
            queue = shuffled
            index = newIndex
        } else {
            queue = newQueue
            index = idx
        }
        // The next track preloaded for the old queue may not follow in this one.
        cancelPendingGaplessPreload()
        _state.update { it.copy(currentTrack = mergedCurrent, queue = queue, currentIndex = index) }
    }

    override fun playQueueIndex(index: Int) {
        if (queue.isEmpty()) return
        // The index is clamped. Choosing the current index reloads and restarts that track.
        val idx = index.coerceIn(0, queue.lastIndex)
        if (idx == this.index) {
            loadCurrentAndPlay()
            return
        }
        this.index = idx
        loadCurrentAndPlay()
    }

    override fun removeFromQueue(index: Int) {
        if (queue.isEmpty()) return
        val idx = index.coerceIn(0, queue.lastIndex)
        // The removed track is captured before the list changes, for matching in the original
        // order.
        val trackToRemove = queue[idx]
        // The next track preloaded for the old queue may be the removed one.
        cancelPendingGaplessPreload()
        queue = queue.toMutableList().apply { removeAt(idx) }
        // Every matching entry leaves the original order, so duplicates of the track there go too.
        originalQueue = originalQueue.toMutableList().apply { removeAll { it.matchesTrack(trackToRemove) } }
        // Removing the playing track moves on to the track that slid into its slot, or to the new
        // last track when the last one was removed.
        if (idx == this.index) {
            if (queue.isEmpty()) {
                // The source, engine, ticker and focus are torn down inside a transition, while
                // the index and UI state are cleared right away.
                transition("queue_emptied") {
                    closeCurrentSource()
                    this.stop()
                    stopPositionTicker()
                    abandonAudioFocus()
                }
                this.index = -1
                _state.update {
                    it.copy(
                        isPlaying = false,
                        currentTrack = null,
                        positionMs = 0L,
                        durationMs = 0L,
                        queue = emptyList(),
                        currentIndex = -1,
                    )
                }
            } else {
                this.index = idx.coerceIn(0, queue.lastIndex)
                loadCurrentAndPlay()
            }
        } else if (idx < this.index) {
            // Removing a track before the current one shifts the current index down by one, so the
            // same track stays selected.
            this.index--
            _state.update { it.copy(queue = queue, currentIndex = this.index) }
        } else {
            _state.update { it.copy(queue = queue) }
        }
        // Every removal schedules a debounced session save.
        scheduleSaveSession()
    }

    // ── DSP pipeline ───────────────────────────────────────────────────────

    private fun canEnablePipeline(): Boolean = !_dspState.value.bitPerfect && !btDspBypassActive

    /**
     * Touching a DSP parameter turns the global switch on. It is a no-op when the switch is
     * already on or canEnablePipeline refuses.
     */
    private fun ensurePipelineEnabled() {
        if (_dspState.value.globalEnabled) return
        if (!canEnablePipeline()) return
        _dspState.update { it.copy(globalEnabled = true) }
        engine.setDspGlobalEnabled(true)
        refreshSignalPath()
    }

    private fun persistDspState() {
        // Each call restarts the 300 ms delay, so a drag saves only its final state.
        dspPersistJob?.cancel()
        dspPersistJob = scope.launch {
            kotlinx.coroutines.delay(300)  // debounce rapid slider drags
            audioSettings.saveDspState(_dspState.value)
        }
    }

    /** Applies the persisted snapshot to the engine; the pipeline stays off in bit-perfect mode. */
    private suspend fun restoreDspState(saved: DspState) {
        // The current bit-perfect setting wins over the saved snapshot: in bit-perfect mode the
        // pipeline is restored off.
        val bitPerfect = audioSettings.bitPerfectEnabled.first()
        val safe = saved.copy(
            globalEnabled = saved.globalEnabled && !bitPerfect,
            bitPerfect = bitPerfect,
        )
        _dspState.value = safe
        // Bands and each stage switch reach the engine before the global switch, which is applied
        // last.
        pushEqConfig(safe)
        engine.setDspEqEnabled(safe.eqEnabled)
        engine.setDspPreampGainDb(safe.preampDb)
        engine.setDspPreampEnabled(safe.preampEnabled)
        engine.setDspBalanceEnabled(safe.balanceEnabled)
        engine.setDspCrossfeedEnabled(safe.crossfeedEnabled)
        engine.setDspMonoMakerEnabled(safe.monoMakerEnabled)
        engine.setDspLimiterEnabled(safe.limiterEnabled)
        engine.setDspWidenerEnabled(safe.widenerEnabled)
        engine.setDspReplayGainEnabled(safe.replayGainEnabled)
        engine.setDspGlobalEnabled(safe.globalEnabled)
        refreshSignalPath()
    }

    /** Pushes a complete snapshot of [DspState.activeBands] to the native EQ. */
    private fun pushEqConfig(state: DspState = _dspState.value) {
        val bands = state.activeBands
        // All 15 engine slots are written. Example: with 10 active bands, slots 10 to 14 are
        // disabled, so bands from a longer earlier set don't keep sounding.
        for (i in 0 until 15) {
            if (i < bands.size) {
                val b = bands[i]
                engine.setDspEqBand(i, b.frequency, b.gainDb, b.q, b.type)
                engine.setDspEqBandEnabled(i, b.enabled)
            } else {
                engine.setDspEqBandEnabled(i, false)
            }
        }
    }

    override fun setDspGlobalEnabled(enabled: Boolean) {
        // Enabling is refused while canEnablePipeline is false, but disabling always goes through.
        if (enabled && !canEnablePipeline()) return
        _dspState.update { it.copy(globalEnabled = enabled) }
        engine.setDspGlobalEnabled(enabled)
        persistDspState()
        refreshSignalPath()
    }

    override fun setDspPreampGainDb(db: Float) {
        ensurePipelineEnabled()
        _dspState.update { it.copy(preampDb = db) }
        // Preamp gain is stored even when the pipeline can't be enabled, so it applies once DSP is
        // allowed again.
        engine.setDspPreampGainDb(db); persistDspState()
    }

    override fun setDspPreampEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled()
        _dspState.update { it.copy(preampEnabled = enabled) }
        engine.setDspPreampEnabled(enabled); persistDspState(); refreshSignalPath()
    }

    /**
     * Balance amounts go only to the engine; they are neither kept in _dspState nor persisted
     * here.
     */
    override fun setDspBalanceLeft(v: Float) { ensurePipelineEnabled(); engine.setDspBalanceLeft(v) }
    override fun setDspBalanceRight(v: Float) { ensurePipelineEnabled(); engine.setDspBalanceRight(v) }
    override fun setDspBalanceEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled(); _dspState.update { it.copy(balanceEnabled = enabled) }
        engine.setDspBalanceEnabled(enabled); persistDspState(); refreshSignalPath()
    }

    override fun setDspCrossfeedEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled(); _dspState.update { it.copy(crossfeedEnabled = enabled) }
        engine.setDspCrossfeedEnabled(enabled); persistDspState(); refreshSignalPath()
    }
    override fun setDspCrossfeedCutoff(freq: Float) { ensurePipelineEnabled(); engine.setDspCrossfeedCutoff(freq) }
    override fun setDspCrossfeedLevelDb(db: Float) { ensurePipelineEnabled(); engine.setDspCrossfeedLevelDb(db) }

    override fun setDspEqEnabled(enabled: Boolean) {
        // Only the off-to-on transition is gated; turning EQ off always goes through.
        if (enabled && !canEnablePipeline()) return
        // The state is written directly rather than through update, so both flags change in one
        // assignment.
        val s = _dspState.value
        // Enabling EQ also turns on the global DSP pipeline
        val newGlobal = s.globalEnabled || enabled
        _dspState.value = s.copy(globalEnabled = newGlobal, eqEnabled = enabled)
        if (enabled) {
            // Bands are pushed before EQ and the global switch come on, so the EQ starts with the
            // current bands.
            pushEqConfig(_dspState.value)
            engine.setDspEqEnabled(true)
            engine.setDspGlobalEnabled(true)
        } else {
            engine.setDspEqEnabled(false)
        }
        persistDspState()
        refreshSignalPath()
    }

    override fun setEqMode(mode: EqMode) {
        // Setting the mode already in effect does nothing.
        if (_dspState.value.eqMode == mode) return
        // Update state FIRST so pushEqConfig sees the new mode.
        _dspState.update { it.copy(eqMode = mode) }
        pushEqConfig()
        persistDspState()
    }

    override fun applyEqPreset(gains: FloatArray) {
        // Gains map onto active bands by position. Extra gains are ignored, and bands beyond the
        // array keep their gain.
        val s = _dspState.value
        val newBands = s.activeBands.mapIndexed { i, band ->
            if (i < gains.size) band.copy(gainDb = gains[i]) else band
        }
        _dspState.value = s.withActiveBands(newBands)
        // If EQ was off, setDspEqEnabled(true) pushes every band, or is refused by
        // canEnablePipeline. Either way the loop below sends the new gains to the engine.
        if (!_dspState.value.eqEnabled) setDspEqEnabled(true)
        _dspState.value.activeBands.forEachIndexed { i, band ->
            engine.setDspEqBand(i, band.frequency, band.gainDb, band.q, band.type)
        }
        persistDspState()
    }

    override fun setDspEqBand(bandIndex: Int, freq: Float, gainDb: Float, q: Float, type: Int) {
        val s = _dspState.value
        val current = s.activeBands
        // Out-of-range indexes are ignored. The replaced band keeps its enabled flag.
        if (bandIndex !in current.indices) return
        val newBands = current.toMutableList()
        newBands[bandIndex] = EqBand(freq, gainDb, q, type, newBands[bandIndex].enabled)
        _dspState.value = s.withActiveBands(newBands)
        // Auto-enable EQ when user adjusts a band (they want to hear it)
        if (!_dspState.value.eqEnabled) setDspEqEnabled(true)
        engine.setDspEqBand(bandIndex, freq, gainDb, q, type)
        persistDspState()
    }

    override fun setDspEqBandEnabled(bandIndex: Int, enabled: Boolean) {
        val s = _dspState.value
        val current = s.activeBands
        // Toggling a band does not enable EQ itself, unlike editing a band.
        if (bandIndex !in current.indices) return
        val newBands = current.toMutableList()
        newBands[bandIndex] = newBands[bandIndex].copy(enabled = enabled)
        _dspState.value = s.withActiveBands(newBands)
        engine.setDspEqBandEnabled(bandIndex, enabled)
        persistDspState()
    }

    /**
     * Passed straight to the engine; the band list in _dspState is not resized here.
     */
    override fun setDspEqBandCount(count: Int) = engine.setDspEqBandCount(count)

    override fun setDspMonoMakerEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled()
        _dspState.update { it.copy(monoMakerEnabled = enabled) }
        engine.setDspMonoMakerEnabled(enabled)
        persistDspState()
        refreshSignalPath()
    }

    override fun setDspMonoMakerCutoff(freq: Float) {
        ensurePipelineEnabled()
        engine.setDspMonoMakerCutoff(freq)
    }

    override fun setDspLimiterEnabled(enabled: Boolean) {
        // Only the off-to-on transition is gated.
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled()
        _dspState.update { it.copy(limiterEnabled = enabled) }
        engine.setDspLimiterEnabled(enabled)
        persistDspState()
        refreshSignalPath()
    }

    override fun setDspLimiterThreshold(db: Float) {
        ensurePipelineEnabled()
        engine.setDspLimiterThreshold(db)
    }

    override fun setDspLimiterRelease(ms: Float) {
        ensurePipelineEnabled()
        engine.setDspLimiterRelease(ms)
    }

    override fun setDspWidenerEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled()
        _dspState.update { it.copy(widenerEnabled = enabled) }
        engine.setDspWidenerEnabled(enabled)
        persistDspState()
        refreshSignalPath()
    }

    override fun setDspWidenerWidth(w: Float) {
        ensurePipelineEnabled()
        engine.setDspWidenerWidth(w)
    }

    override fun setDspWidenerCutoff(freq: Float) {
        ensurePipelineEnabled()
        engine.setDspWidenerCutoff(freq)
    }

    override fun setDspReplayGainEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled()
        _dspState.update { it.copy(replayGainEnabled = enabled) }
        engine.setDspReplayGainEnabled(enabled)
        persistDspState()
        refreshSignalPath()
    }

    override fun setDspReplayGainTrackGain(db: Float) {
        ensurePipelineEnabled()
        engine.setDspReplayGainTrackGain(db)
    }

    override fun setDspReplayGainAlbumGain(db: Float) {
        ensurePipelineEnabled()
        engine.setDspReplayGainAlbumGain(db)
    }

    override fun setDspReplayGainPeak(db: Float) {
        ensurePipelineEnabled()
        engine.setDspReplayGainPeak(db)
    }

    override fun setDspReplayGainAlbumMode(album: Boolean) {
        ensurePipelineEnabled()
        engine.setDspReplayGainAlbumMode(album)
    }

    /**
     * These settings pass straight to the engine without touching state or persistence.
     */
    override fun setSampleRateMode(mode: Int) = engine.setSampleRateMode(mode)

    override fun setFixedSampleRate(rate: Int) = engine.setFixedSampleRate(rate)

    override fun setAnalysisEnabled(enabled: Boolean) = engine.setAnalysisEnabled(enabled)

    override fun setGaplessParams(transitionMode: Int, gapMs: Int) = engine.setGaplessParams(transitionMode, gapMs)

    override fun clearUserMessage() {
        // The state is touched only when a message is set, so observers don't see a no-op
        // emission.
        if (_state.value.userMessage != null) {
            _state.update { it.copy(userMessage = null) }
        }
    }

    internal fun refreshSignalPath() {
        val s = _state.value
        val info = s.audioInfo
        val track = s.currentTrack
        // Without a track or audio info, the path resets to its defaults and no verdict is stored.
        if (track == null || info == null) {
            _signalPath.value = SignalPathState()
            return
        }
        // One snapshot of the decoded counters feeds both the wire verdict and the path, so the
        // two agree.
        val dec = engine.getDecoded()
        val wire = evaluateWireNow(s, info, dec)
        wireLast = wire
        _signalPath.value = buildSignalPath(s, info, track, dec, wire)
    }

    /** Resets the wire-verification baseline so the next evaluation captures a fresh one,
     *  and clears the warm-up gate, the sticky flags and the last verdict. */
    internal fun rearmWireVerification() {
        // Sentinel -1 = "baseline not yet captured"; the next evaluation captures it.
        wireBaselineRendered = -1L
        // Every wire baseline is cleared together, so a half-old baseline can't mix with new
        // counters.
        wireBaselineUnderrun = -1L
        wireBaselineGaps = -1L
        wireBaselineRebuilds = -1L
        wireBaselineSignature = null
        wireWarmupDone = false
        wireStickyRateMismatch = false
        wireStickyAdapterFallback = false
        wireLast = null
    }

    /** True when the global DSP switch is on and any DSP stage is enabled.
     *  SRC is NOT counted here. */
    private fun isAnyDspActive(): Boolean {
        // Only stage switches count, so the verdict and quality score ignore a global switch left
        // on with every stage off.
        val st = _dspState.value
        return st.globalEnabled && (st.preampEnabled || st.balanceEnabled || st.crossfeedEnabled ||
            st.eqEnabled || st.monoMakerEnabled || st.limiterEnabled ||
            st.widenerEnabled || st.replayGainEnabled)
    }

    /** True when a DSD track's output rate matches the DoP rate (dsdRate × 44100 / 16)
     *  or the native DSD rate (dsdRate × 44100). */
    private fun isDsdBitPerfectPath(info: AudioInfo): Boolean {
        if (info.dsdRate <= 0) return false
        // Example: dsdRate 64 gives a DoP rate of 176400 and a native rate of 2822400. Any other
        // output rate is not a DSD bit-perfect path.
        val dop = info.dsdRate * 44100 / 16
        val native = info.dsdRate * 44100
        return info.sampleRate == dop || info.sampleRate == native
    }

    /**
     * Whether a sample-rate-converting stage is active: the decoded rate differs from the
     * rate actually written to the output, except on a bit-perfect DSD path to a USB DAC.
     */
    private fun isSrcActive(
        info: AudioInfo,
        dec: LongArray,
        isUsbDacOut: Boolean,
    ): Boolean {
        // Slot 3 of the decoded counters holds the actual output stream rate; fall back to
        // the reported output rate when it is unset.
        val actualOutputStreamRate = if (dec.size > 3 && dec[3] > 0) dec[3].toInt() else info.outputSampleRate
        // Example: a 44100 Hz track written at 48000 Hz counts as SRC, unless it is DSD at its DoP
        // or native rate on a USB DAC.
        val srcActive = info.sampleRate != actualOutputStreamRate
        return srcActive && !(isDsdBitPerfectPath(info) && isUsbDacOut)
    }

    /** Classify the current output route for the wire-metric path guard. */
    private fun wirePathOf(
        info: AudioInfo,
        isUsbDacOut: Boolean,
    ): WirePath {
        // Every route other than a USB DAC is OTHER. DSD on USB is classified by which of the two
        // derived rates the source rate matches, and is OTHER if it matches neither.
        if (!isUsbDacOut) return WirePath.OTHER
        if (info.dsdRate <= 0) return WirePath.USB_PCM
        val dop = info.dsdRate * 44100 / 16
        val nat = info.dsdRate * 44100
        return when (info.sampleRate) {
            dop -> WirePath.USB_DOP

            nat -> WirePath.USB_NATIVE_DSD

            else -> WirePath.OTHER
        }
    }

    /**
     * Evaluates the wire verdict for the current USB DAC route. A new route signature
     * (path, rates and the SET_CUR counters) captures a fresh baseline and reports pending;
     * afterwards the verdict is computed from the counter deltas since that baseline.
     */
    private fun evaluateWireNow(
        state: PlaybackState,
        info: AudioInfo,
        dec: LongArray,
    ): WireVerification {
        val isUsbDacOut = state.audioOutputType == AudioOutputType.USB_DAC
        val path = wirePathOf(info, isUsbDacOut)
        // Casting, no track or a non-USB route give NOT_APPLICABLE without touching the baselines.
        if (state.currentTrack == null || state.isCasting || !isUsbDacOut) {
            return WireVerification(WireVerdict.NOT_APPLICABLE, WireReason.NOT_USB_RAW, path)
        }
        val rendered = dec.longAt(6)
        // The signature ties the baselines to the path, the rates and two counter slots. A change
        // in any of them recaptures the baselines and returns PENDING.
        val signature = "$path|${info.sampleRate}|${dec.longAt(10)}|${dec.longAt(11)}|${info.dsdRate}"
        if (wireBaselineSignature != signature || wireBaselineRendered < 0L) {
            // New route or re-armed: capture the baseline and report pending.
            wireBaselineSignature = signature
            wireBaselineRendered = rendered
            wireBaselineUnderrun = dec.longAt(17)
            wireBaselineGaps = dec.longAt(20)
            wireBaselineRebuilds = dec.longAt(19)
            wireWarmupDone = false
            return WireVerification(WireVerdict.PENDING, WireReason.NONE, path)
        }
        // If the rendered count falls below the baseline, the baseline follows it down, so the
        // delta below never goes negative.
        if (rendered < wireBaselineRendered) {
            wireBaselineRendered = rendered
        }
        // The actual output rate comes from slot 18 when it is positive, otherwise from the
        // reported output rate.
        val actualRate = dec.longAt(18).takeIf { it > 0L }?.toInt() ?: info.outputSampleRate
        // Warm-up lasts half a second of frames at the actual output rate.
        val warmupFrames = (actualRate / 2).coerceAtLeast(1)
        if (!wireWarmupDone && rendered - wireBaselineRendered >= warmupFrames) {
            wireWarmupDone = true
        }
        // The route counts as alive when the USB feeder reports any stats.
        val routeAlive = !engine.getUsbFeederStats().isNullOrEmpty()
        // Counters enter as deltas from the baseline, so events before the route was captured do
        // not count. Software volume below 0.999 counts against PCM only when the DAC has no
        // hardware volume.
        val input =
            WireVerificationInput(
                true,
                true,
                routeAlive,
                false,
                wireStickyRateMismatch || info.sampleRate != actualRate,
                wireStickyAdapterFallback,
                isAnyDspActive(),
                isSrcActive(info, dec, isUsbDacOut),
                dec.longAt(19) - wireBaselineRebuilds > 0L,
                path == WirePath.USB_PCM && !state.usbVolumeHardware && state.playerVolume < 0.999f,
                dec.longAt(17) - wireBaselineUnderrun > 0L,
                dec.longAt(20) - wireBaselineGaps > 0L,
                wireWarmupDone,
                path,
            )
        return evaluateWireVerification(input)
    }

    private fun refreshWireVerdictIfChanged() {
        val s = _state.value
        // Without audio info or a track the check is skipped and the last verdict stays.
        val info = s.audioInfo ?: return
        if (s.currentTrack == null) return
        val wire = evaluateWireNow(s, info, engine.getDecoded())
        // The full path is rebuilt only when the verdict differs. The evaluation itself may still
        // have moved the baselines.
        if (wire != wireLast) {
            refreshSignalPath()
        }
    }

    /**
     * Missing slots read as 0, so a shorter counter array never throws.
     */
    private fun LongArray.longAt(index: Int): Long = if (size > index) this[index] else 0L

    private fun buildSignalPath(
        state: PlaybackState,
        info: AudioInfo,
        track: ru.minevo.core.model.Track,
        dec: LongArray,
        wire: WireVerification
    ): SignalPathState {
        val dspSt = _dspState.value
        // The node labels below list stage names only under the global switch, matching this flag.
        val anyDspActive = isAnyDspActive()
        
        // 1. DSP Stage
        // Имена включённых модулей (только при globalEnabled) в фиксированном порядке.
        val activeDspModules = mutableListOf<String>()
        if (dspSt.globalEnabled) {
            if (dspSt.preampEnabled) activeDspModules.add("Preamp")
            if (dspSt.balanceEnabled) activeDspModules.add("Balance")
            if (dspSt.crossfeedEnabled) activeDspModules.add("Crossfeed")
            if (dspSt.eqEnabled) activeDspModules.add("EQ")
            if (dspSt.monoMakerEnabled) activeDspModules.add("MonoMaker")
            if (dspSt.limiterEnabled) activeDspModules.add("Limiter")
            if (dspSt.widenerEnabled) activeDspModules.add("Widener")
            if (dspSt.replayGainEnabled) activeDspModules.add("ReplayGain")
        }
        val isDspEnabled = dspSt.globalEnabled && activeDspModules.isNotEmpty()
        // Тип узла — модули через "+" ("EQ+MonoMaker"), либо "NONE".
        val dspTypeStr = if (isDspEnabled) activeDspModules.joinToString("+") else "NONE"
        // The preamp gain is shown only while the preamp is on, otherwise as 0 dB.
        val preampGain = if (dspSt.preampEnabled) dspSt.preampDb else 0f

        val dspNode = SigNode.Dsp(
            label = dspTypeStr,
            isActive = dspSt.globalEnabled,
            gainDb = preampGain,
            activeModules = activeDspModules,
        )

        // 2. Source Stage
        val isLossless = track.format in listOf(
            AudioFormat.FLAC, AudioFormat.ALAC, AudioFormat.WAV,
            AudioFormat.AIFF, AudioFormat.APE, AudioFormat.WAVPACK, AudioFormat.M4A
        )
        // Проверка DSD идёт первой, затем Hi-Res, затем lossless/lossy.
        val formatTier = when {
            // DSD is checked first, so a DSD track is never labelled Hi-Res or Lossless.
            track.format == AudioFormat.DSD -> "DSD"
            info.isHiRes -> "Hi-Res"
            isLossless -> "Lossless"
            else -> "Lossy"
        }
        // Example: dsdRate 64 gives 64 × 2.8224e6 / 64 / 1e6 = 2.8224, printed "2.8 Mbps".
        val approxBitrate = if (track.format == AudioFormat.DSD) {
            // Оценка битрейта DSD по dsdRate (кратность 2.8224 МГц / 64), в Mbps.
            "%.1f Mbps".format(info.dsdRate * 2.8224e6 / 64.0 / 1e6)
        } else if (isLossless) {
            // Example: 44100 Hz × 16 bit × 2 channels = 1 411 200 bps, shown as "1.4 Mbps" with
            // the decimal truncated. 352 800 bps shows as "352 kbps".
            val bps = info.sampleRate.toLong() * info.bitDepth * info.channels
            if (bps >= 1_000_000) "${bps / 1_000_000}.${(bps % 1_000_000) / 100_000} Mbps" else "${bps / 1_000} kbps"
        } else {
            "${(info.sampleRate * info.bitDepth * info.channels) / 1000} kbps"
        }

        val sourceNode = SigNode.Source(
            formatLabel = track.format.name,
            codec = track.format.name,
            sampleRate = info.sampleRate,
            bitDepth = info.bitDepth,
            channels = info.channels,
            isFloat = info.isFloat,
            bitrateEstimate = approxBitrate,
            tierLabel = formatTier,
        )

        // 3. Decoder Stage
        val bitDepthRaw = if (info.isFloat) "${info.bitDepth}f-bit float" else "${info.bitDepth}-bit"

        val decoderNode = SigNode.Decoder(
            backend = "FFmpeg 7.x",
            engine = "Oboe (AAudio)",
            precision = bitDepthRaw,
            isGapless = track.format != AudioFormat.MP3,
            // Значения из массива dec с запасными вариантами, если он короче.
            decodedFrames = if (dec.size > 0) dec[0] else 0L,
            totalFrames = if (dec.size > 1) dec[1] else -1L,
            actualFps = if (dec.size > 7) dec[7].toFloat() else 0f,
            streamRate = if (dec.size > 3) dec[3].toInt() else info.sampleRate,
            streamChannels = if (dec.size > 4) dec[4].toInt() else info.channels,
            pcmEncoding = if (dec.size > 11) dec[11].toInt() else 0,
        )

        // 4. Sample Rate Converter (SRC) Stage
        // dec[3] — фактическая частота выходного потока; если её нет, берём info.outputSampleRate.
        val actualOutputStreamRate = if (dec.size > 3 && dec[3] > 0) {
            dec[3].toInt()
        } else {
            info.outputSampleRate
        }
        // Any positive DSD rate adds a DSD node, marked passthrough, to the path.
        val isDsdSource = info.dsdRate > 0

        val isUsbDacOut = state.audioOutputType == ru.minevo.core.model.AudioOutputType.USB_DAC

        isDsdBitPerfectPath(info)
        // The same SRC rule as the wire verdict, so the SRC node and the verdict agree.
        val srcActive = isSrcActive(info, dec, isUsbDacOut)
        // Строка соотношения частот; считается только при активном SRC и в узел не попадает.
        @Suppress("UNUSED_VARIABLE")
        val srcRatioStr = if (!srcActive) "" else {
            val ratio = actualOutputStreamRate.toFloat() / info.sampleRate
            "${info.sampleRate / 1000}→${actualOutputStreamRate / 1000} kHz (%.1f×)".format(ratio)
        }

        // Описание режима SRC: BT-маршрут, фиксированная частота или авто.
        val isBtRouteForDesc = state.audioOutputType ==
            ru.minevo.core.model.AudioOutputType.BLUETOOTH_A2DP
        // Equal source and reported output rates are read as auto mode. Example: 44100 in, 44100
        // reported and a 48000 stream gives "Auto → 48 kHz (HAL)"; with no stream difference it is
        // "Auto (bit-perfect)".
        val userWantedAuto = info.outputSampleRate == info.sampleRate
        // The Bluetooth route is labelled first because the Bluetooth override forces a fixed
        // rate.
        val srcModeDesc = if (isBtRouteForDesc) {
            "Fixed (BT routing)"
        } else if (srcActive && !userWantedAuto) {
            "Fixed"
        } else if (srcActive && userWantedAuto) {
            "Auto → ${actualOutputStreamRate / 1000} kHz (HAL)"
        } else {
            "Auto (bit-perfect)"
        }
        val inSr = info.sampleRate

        val srcNode = SigNode.SampleRateConverter(
            isActive = srcActive,
            mode = srcModeDesc,
            sourceRate = inSr,
            targetRate = actualOutputStreamRate,
            mixer = if (state.audioOutputType == AudioOutputType.USB_DAC)
                "bit-perfect (USB RAW)"
            else
                "System Mixer (AAudio)"
        )

        // 5. DSD (Direct Stream Digital) Stage
        val dsdNode = if (isDsdSource) {
            SigNode.Dsd(
                mode = "DSD${info.dsdRate}",
                rate = info.dsdRate,
                isPassthrough = true
            )
        } else null

        // 6. Output Stage
        // dec[11] — код формата выхода, dec[9]/dec[10] — каналы и частота выходного потока.
        val outCodecId = if (dec.size > 11) dec[11].toInt() else 0
        // Codes other than the four listed show as plain "PCM".
        val outCodecLabel = when (outCodecId) {
            1 -> "16-bit"
            3 -> "24-bit"
            4 -> "32-bit"
            2 -> "32-bit Float"
            else -> "PCM"
        }
        // Slot 10 gives the stream rate and slot 9 the channel count when positive; otherwise the
        // audio info values apply.
        val outStreamSampleRate = when {
            dec.size > 10 && dec[10] > 0 -> dec[10].toInt()
            else -> info.outputSampleRate
        }
        val outStreamChannels = when {
            dec.size > 9 && dec[9] > 0 -> dec[9].toInt()
            else -> info.channels
        }
        // Размер буфера в кадрах: dec[12] (frames per burst), иначе частота / 200 (5 мс).
        val outAfpb = if (dec.size > 12) dec[12].toInt() else 0
        val outBuflet = when {
            outAfpb > 0 -> outAfpb
            else -> {
                val sr = if (dec.size > 3 && dec[3] > 0) dec[3].toInt() else outStreamSampleRate
                // Example: with no burst size at 48000 Hz, the buffer is 240 frames and the
                // latency 240 / 48000 × 1000 = 5 ms.
                if (sr > 0) sr / 200 else 0
            }
        }
        // Теоретическая задержка = буфер / частота.
        val latencyMs = if (outBuflet > 0 && outStreamSampleRate > 0) {
            (outBuflet.toFloat() / outStreamSampleRate) * 1000f
        } else 0f

        // The same computed latency fills both the buffer-length and the latency fields.
        val outputNode = SigNode.Output(
            device = state.activeDeviceName.takeIf { it.isNotBlank() } ?: "Built-in Speaker",
            deviceType = state.audioOutputType.name,
            streamBackend = if (state.audioOutputType == AudioOutputType.USB_DAC) "USB RAW (libusb)" else "AAudio (Oboe)",
            bufferFrames = outBuflet,
            bufferMs = latencyMs,
            latencyMs = latencyMs,
            outputRate = outStreamSampleRate,
            outputChannels = outStreamChannels,
            pcmEncodingLabel = outCodecLabel,
        )
        
        // 7. Quality Bit-Perfect Score & Label
        // Bit-perfect: нет активного DSP, нет SRC, не Bluetooth и вывод через USB-DAC.
        val isBtRouteForQ = state.audioOutputType ==
            ru.minevo.core.model.AudioOutputType.BLUETOOTH_A2DP
        // A perfect score needs a USB DAC route with no active DSP stage and no SRC.
        val isPerfect = !anyDspActive && !srcActive && !isBtRouteForQ && state.audioOutputType == AudioOutputType.USB_DAC
        // Scores step down: 100 for perfect, 95 with neither DSP nor SRC off USB, 85 for DSP
        // alone, 60 for DSP with SRC, and 75 for SRC alone.
        val qualityPercent = when {
            isPerfect -> 100
            !anyDspActive && !srcActive -> 95
            !srcActive -> 85
            anyDspActive && srcActive -> 60
            srcActive -> 75
            else -> 70
        }

        // dec[14] — пик в дБ × 100 (-9600 = нет данных), dec[15] — число клипов,
        // dec[16] — динамический диапазон в дБ × 100.
        val peakDbFixed100 = if (dec.size > 14) dec[14] else 0L
        val clipCount = if (dec.size > 15) dec[15] else 0L
        val drDbFixed100 = if (dec.size > 16) dec[16] else 0L
        // Example: a stored -350 reads as -3.5 dB. Dynamic range is scaled the same way, and a
        // clip count above zero marks clipping.
        val realPeakDb: Float = if (peakDbFixed100 == -9600L) 0f
            else peakDbFixed100 / 100f
        val realHasClipping = clipCount > 0
        val realDrDb: Float = drDbFixed100 / 100f

        val qualityNode = SigNode.QualitySummary(
            score = qualityPercent,
            isBitPerfect = isPerfect,
            hasClipping = realHasClipping,
            peakLevelDb = realPeakDb,
            dynamicRangeDb = realDrDb,
            latencyMs = latencyMs,
            dspActive = anyDspActive,
            verdict = wire.verdict,
            reason = wire.reason,
            wirePath = wire.path,
        )
        
        // 8. Track Info
        val trackInfoNode = SigNode.TrackInfo(
            title = track.title,
            artist = track.artist,
            album = track.album,
            durationMs = track.durationMs
        )

        return SignalPathState(
            dsp = dspNode,
            source = sourceNode,
            decoder = decoderNode,
            src = srcNode,
            dsd = dsdNode,
            output = outputNode,
            quality = qualityNode,
            track = trackInfoNode
        )
    }

    // ── USB keep-alive: synthetic AudioTrack на системном route ───────────────

    /**
     * Включает keep-alive [usbKeepAlive], пока идёт воспроизведение через USB-вывод
     * без кастинга, и выключает его в остальных случаях.
     */
    private fun syncUsbKeepAlive() {
        // The ticker calls this every tick, so the keep-alive follows play, route and casting
        // changes within about 200 ms. stopPositionTicker stops it directly.
        val need = _state.value.isPlaying &&
            engine.isUsbOutputActive() &&
            !_state.value.isCasting
        val active = usbKeepAlive != null
        if (need && !active) startUsbKeepAlive()
        else if (!need && active) stopUsbKeepAlive()
    }

    private fun startUsbKeepAlive() {
        // Any failure is only logged. usbKeepAlive stays null, so the next tick tries again.
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // 48k/16bit/Mono, 1 с: синус 440 Гц, амплитуда 65 из 32767 (около -54 dBFS).
            val sr = 48_000
            val fmt = android.media.AudioFormat.Builder()
                .setSampleRate(sr)
                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                .build()
            // A static track whose buffer holds exactly one second of 16-bit mono, 48000 samples
            // in 96000 bytes.
            val track = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(fmt)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(sr * 2)
                .build()
            // Example: the peak sample is 65, and 20 × log10(65 / 32767) ≈ -54 dBFS.
            val amp = 65
            val data = ByteArray(sr * 2)
            for (i in 0 until sr) {
                val s = (amp * kotlin.math.sin(2 * Math.PI * 440.0 * i / sr)).toInt()
                // Each sample is written low byte first, the little-endian order of 16-bit PCM in
                // a byte array.
                data[i * 2] = (s and 0xFF).toByte()
                data[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
            }
            val wrote = track.write(data, 0, data.size)
            // A short write means the static buffer is incomplete, so the track is released and
            // nothing is stored.
            if (wrote != data.size) {
                track.release()
                return@runCatching
            }
            track.setVolume(1.0f)
            // The loop runs from frame 0 to 48000 with count -1, repeating the one-second buffer
            // forever with no further writes.
            track.setLoopPoints(0, sr, -1)
            track.play()
            usbKeepAlive = track
            Log.i("EnginePlayer", "USB keep-alive track started (48kHz sine -54dBFS)")
        }.onFailure { Log.w("EnginePlayer", "USB keep-alive track failed: ${it.message}") }
    }

    private fun stopUsbKeepAlive() {
        // The field is cleared before stopping, and stop and release failures are each ignored, so
        // the track is released even if stop throws.
        val track = usbKeepAlive ?: return
        usbKeepAlive = null
        runCatching { track.stop() }
        runCatching { track.release() }
    }

    // ── stream-volume cap ──

    /**
     * На системном маршруте один раз запоминает текущую громкость STREAM_MUSIC и
     * ограничивает её 40% от максимума; вне системного маршрута восстанавливает
     * сохранённое значение.
     */
    private fun applySafeStartVolume(systemRoute: Boolean) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A stream without volume steps is left alone.
        if (max <= 0) return
        if (systemRoute) {
            // Уже сохранено — не перезаписываем урезанным значением.
            if (savedSystemVolumeForUsb != null) return
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            savedSystemVolumeForUsb = cur
            // 40% от максимума, но не меньше 1 и не больше max.
            val target = (max * 0.4f).toInt().coerceIn(1, max)
            if (cur > target) {
                Log.i("EnginePlayer", "safe-start on system route: capping stream volume $cur -> $target")
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            }
        } else {
            // Leaving the system route restores the saved level and clears it, so the next
            // system-route start saves afresh.
            val saved = savedSystemVolumeForUsb ?: return
            savedSystemVolumeForUsb = null
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, saved, 0)
        }
    }

    /**
     * Prepares the output before playback. Without an attached USB DAC the system route is used,
     * or the DAP's own path when the internal-DAC route is chosen and the device is a known DAP.
     * An attached DAC gets its connection, descriptors and USB settings, and the engine switches
     * to USB_RAW; a DAC that can't be used yet leaves playback stopped. The result is kept in the
     * state for diagnostics.
     */
    internal suspend fun configureUsbBackend(lease: AudioEngine.TransitionLease): BackendSetup {
        val dac = usbDacManager.currentDac.value
        val result = when {
            dac == null -> {
                // A selected DAC that is not attached is reported once; playback uses the system route.
                if (usbDacManager.selectedDac.value != null) warnDacMissingIfNew()
                // The DAP spec applies only when the setting asks for the internal path and the
                // monitor reports the internal DAC route; otherwise the Oboe backend is used.
                val dap = DapRegistry.dsdWireSpec().takeIf {
                    audioSettings.dapOutput.first() == "internal" &&
                        audioDeviceMonitor.deviceInfo.value.type == AudioOutputType.INTERNAL_DAC
                }
                if (dap != null) {
                    // Candidates are flattened to five ints each, in format, rateDiv, sub, flags
                    // and fcMs order.
                    engine.setDapDsdSpec(
                        dap.candidates.flatMap { listOf(it.format, it.rateDiv, it.sub, it.flags, it.fcMs) }.toIntArray(),
                        dap.packing, dap.packingAtRate, dap.packingAlt, dap.dsdParams, dap.resetParams, dap.sysfsNode,
                    )
                }
                lease.setOutputBackend(if (dap != null) OutputBackend.DAP_NATIVE else OutputBackend.OBOE)
                applySafeStartVolume(systemRoute = true)
                BackendSetup.SYSTEM_OK
            }
            // A DAC without an audio interface is refused before permission is checked.
            !dac.hasAudioInterface -> usbSetupFailed(R.string.app_usb_dac_not_audio_device)
            !usbDacManager.hasPermission(dac) -> {
                // resumeAfterUsbPermission starts playback once the grant arrives.
                pendingUsbPermissionDacId = dac.id
                usbDacManager.requestPermission(dac)
                usbSetupFailed(R.string.app_usb_dac_permission_request)
            }
            else -> openUsbDac(lease, dac)
        }
        // The chosen result is recorded in the state for diagnostics on every call, including
        // failures.
        _state.update { it.copy(backendSetup = result.name) }
        return result
    }

    private fun usbSetupFailed(message: Int): BackendSetup {
        // Every setup failure posts a user message and returns DAC_UNAVAILABLE, which callers
        // treat as "don't play".
        _state.update { it.copy(userMessage = appContext.getString(message)) }
        return BackendSetup.DAC_UNAVAILABLE
    }

    /** Hands the DAC's raw fd (or a plain connection's fd) and its descriptors to the engine. */
    private suspend fun openUsbDac(lease: AudioEngine.TransitionLease, dac: UsbDac): BackendSetup {
        // The fd is kept across tracks while the same DAC stays attached.
        if (cachedConnDacId != dac.id || (cachedRawFd.get() < 0 && usbConnection == null)) {
            closeUsbConnection(lease)
            val rawFd = usbDacManager.getRawFd(dac)
            if (rawFd >= 0) cachedRawFd.set(rawFd) else usbConnection = usbDacManager.openConnection(dac)
            cachedConnDacId = dac.id
        }
        val fd = cachedRawFd.get().takeIf { it >= 0 } ?: usbConnection?.fileDescriptor ?: -1
        if (fd < 0) return usbSetupFailed(R.string.app_usb_dac_connection_failed)
        // With cacheable set, a full dump is kept under dac.id and reused while the same DAC stays
        // attached.
        val dump = connectionDescriptors(dac.id, cacheable = true, dac)
            ?: return usbSetupFailed(R.string.app_usb_dac_descriptors_failed)
        engine.setUsbDescriptors(dump.blob, dump.source, dump.activeConfig)
        // User USB settings and the DSD32 rules reach the engine before the connection is
        // attached.
        applyUsbDacSettings(dac)
        // If the engine refuses the fd, the connection and cached state are dropped, so the next
        // attempt reopens from scratch.
        if (!lease.setUsbConnection(fd)) {
            closeUsbConnection(lease)
            return usbSetupFailed(R.string.app_usb_dac_connection_failed)
        }
        lease.setOutputBackend(OutputBackend.USB_RAW)
        applySafeStartVolume(systemRoute = false)
        // The ready message is shown once per adapter lifetime.
        if (!hasShownDacReady) {
            hasShownDacReady = true
            _state.update { it.copy(userMessage = appContext.getString(R.string.app_usb_dac_bitperfect_ready)) }
        }
        return BackendSetup.USB_READY
    }

    /**
     * The user's USB settings, then the DSD32 permission: the user's override for this DAC, else
     * the quirk database's device entry, else a vendor-wide raw-DSD fact of trusted confidence.
     */
    private suspend fun applyUsbDacSettings(dac: UsbDac) {
        val key = "%04x:%04x".format(dac.vendorId, dac.productId)
        // Every value is read fresh from settings on each open, so changes apply at the next
        // track.
        engine.setUsbAdvancedParams(audioSettings.usbDacEstablishDelayMs.first(), audioSettings.usbQueueDepth.first())
        engine.setUsbDsdVolumeLock(audioSettings.usbDsdVolumeLock.first())
        engine.setUsbVolumeDacRangeDb(audioSettings.usbDacVolumeRange.first().minDb)
        val override = audioSettings.dsd32Overrides.first()[dac.id]
        val entry = dsdDeviceDb.lookup(dac.vendorId, dac.productId)
        val vendor = dsdDeviceDb.lookupVendor(dac.vendorId)
        fun allow(dsd32: Boolean) = if (dsd32) AudioEngine.DSD32_MODE_ALLOW else AudioEngine.DSD32_MODE_DENY
        when {
            // An override wins, then the exact device entry, which also passes maxDsd, then a
            // vendor raw-DSD fact whose confidence is in ACTIVE_DSD32_VENDOR_CONFIDENCE; otherwise
            // DSD32 is marked NONE.
            override != null -> engine.setDsd32Permission(allow(override.dsd32), override.packing, dacKey = key)
            entry != null -> engine.setDsd32Permission(allow(entry.dsd32), entry.packing, entry.maxDsd, key)
            vendor != null && vendor.dsdRaw && vendor.confidence in ACTIVE_DSD32_VENDOR_CONFIDENCE ->
                engine.setDsd32Permission(AudioEngine.DSD32_MODE_RAW_VENDOR, dacKey = key)
            else -> engine.setDsd32Permission(AudioEngine.DSD32_MODE_NONE, dacKey = key)
        }
        // The FU and transport quirks are applied only for devices with an entry in the database.
        if (entry != null) {
            engine.setUsbDsdFuUnsafe(entry.fuDsdUnsafe, key)
            engine.setUsbTransportProfile(
                entry.transportReclaimOnSwitch, entry.transportDrainDsdExit, entry.transportFuMaskNewWire,
                entry.transportFuProbeOnOpen, entry.transportDsdSeamMasking, key,
            )
        }
    }

    private fun connectionDescriptors(
        key: String, cacheable: Boolean, dac: UsbDac
    ): UsbDescriptorDump? {
        // A cache hit returns without touching the device and without recording diagnostics again.
        descriptorCache.get()?.let { cache ->
            if (cache.key == key) return cache.dump
        }
        val dump = usbDacManager.getFullDescriptors(dac) ?: return null
        // Only full dumps are cached, so a partial one is fetched again on the next open.
        if (cacheable && dump.isFull) descriptorCache.set(DescriptorCache(key, dump))
        Log.i(TAG, "configureUsbBackend: descriptors ${dump.blob.size} bytes, source=${dump.source}, activeConfig=${dump.activeConfig}")
        usbDescriptorDiagnostics.record(dump.blob, dump.source, dump.activeConfig)
        return dump
    }

    /**
     * Close a raw fd, ignoring any failure.
     */
    private fun closeRawFd(fd: Int) {
        if (fd < 0) return
        // adoptFd wraps the int so that closing the wrapper closes the descriptor; negative values
        // were skipped above.
        runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
    }

    /** Release all cached raw-FD state. */
    private fun releaseCachedRawFd() {
        cachedConnDacId = null
        cachedConnNode = null
        descriptorCache.set(null)
        // getAndSet(-1) closes the old fd exactly once, even if two releases race.
        closeRawFd(cachedRawFd.getAndSet(-1))
    }

    /**
     * Detaches the USB connection from the engine, then releases the cached fd
     * state and closes the connection.
     */
    internal suspend fun closeUsbConnection(lease: AudioEngine.TransitionLease) {
        // The engine is detached before any fd is closed, so it is not left holding a closed
        // descriptor.
        lease.setUsbConnection(-1)
        releaseCachedRawFd()
        usbConnection?.let { connection -> runCatching { connection.close() } }
        usbConnection = null
    }

    internal fun resumeAfterUsbPermission() {
        val pendingId = pendingUsbPermissionDacId ?: return
        // Guard: only resume if the permission was granted for the DAC that was originally pending.
        val dac = usbDacManager.currentDac.value ?: return
        val vidPid = UsbDacManager.parseDeviceId(pendingId)
        // The DAC matches by exact id or, through parseDeviceId, by the same vendor and product.
        val dacMatchesPending = dac.id == pendingId ||
            (vidPid != null && dac.vendorId == vidPid.first && dac.productId == vidPid.second)
        if (!dacMatchesPending) return
        if (!usbDacManager.hasPermission(dac)) return
        // Nothing resumes while playing or casting or without a current track, and the pending id
        // then stays for a later grant.
        if (_state.value.isPlaying || _state.value.isCasting) return
        if (_state.value.currentTrack == null) return

        // The pending id is cleared before the transition, so a repeated grant event can't resume
        // twice.
        pendingUsbPermissionDacId = null
        Log.i(TAG, "USB permission granted, resuming playback for ${dac.displayName}")
        transition("usb_permission") {
            try {
                val backend = configureUsbBackend(this)
                // If the DAC still can't be used, the transition ends without playing and the
                // state stays paused.
                if (backend == BackendSetup.DAC_UNAVAILABLE) return@transition
                requestAudioFocus()
                resetStream()
                play()
                startPlaybackService()
                _state.update { it.copy(isPlaying = true) }
                startPositionTicker()
            } catch (e: CancellationException) {
                throw e  // never swallow cancellation — breaks structured concurrency
            } catch (e: Exception) {
                Log.e(TAG, "resume after usb permission failed: ${e.message}", e)
                _state.update { it.copy(isPlaying = false) }
            }
        }
    }

    /**
     * Shows a one-time warning that the selected USB DAC is missing.
     */
    internal fun warnDacMissingIfNew() {
        if (hasShownDacMissing) return
        // Nothing is shown and the one-shot flag stays unset when no DAC is selected.
        val selectedDac = usbDacManager.selectedDac.value ?: return
        hasShownDacMissing = true
        _state.update {
            it.copy(
                userMessage = appContext.getString(
                    ru.minevo.R.string.app_usb_dac_missing,
                    selectedDac.displayName
                )
            )
        }
    }

    /**
     * Applies the Bluetooth rate override when routing to A2DP. When routing
     * leaves Bluetooth, restores the user's DSD, sample rate and DSP settings.
     */
    internal fun applyBluetoothRouting(outputType: AudioOutputType) {
        if (outputType == AudioOutputType.BLUETOOTH_A2DP) {
            if (!btOverrideActive) {
                btOverrideActive = true
                Log.i(TAG, "BT routing active")
            }
            // This is launched every time the route is Bluetooth. applyBtRateOverride skips a rate
            // that is already applied.
            scope.launch { applyBtRateOverride() }
        } else if (outputType != AudioOutputType.BLUETOOTH_A2DP && btOverrideActive) {
            btOverrideActive = false
            // Clearing the applied rate makes a later return to Bluetooth apply its rate again.
            appliedBtRate = 0
            // Restore DSD, sample rate and DSP from the persisted user settings.
            scope.launch {
                val userDsd = audioSettings.dsdMode.first()
                val userSrMode = audioSettings.sampleRateMode.first()
                val userFixedRate = audioSettings.fixedSampleRate.first()
                // DSP is restored only if the bypass had turned it off, and then to the switch
                // state saved before the bypass.
                val dsp = preBtDspEnabled
                Log.i(TAG, "BT routing released — restoring: DSD=$userDsd, mode=$userSrMode, rate=$userFixedRate, DSP=$dsp")
                applyDsdModeToEngine(userDsd)
                // The stored mode string maps to the engine's codes: "fixed" is 1, anything else
                // 0.
                engine.setSampleRateMode(if (userSrMode == "fixed") 1 else 0)
                engine.setFixedSampleRate(userFixedRate)
                if (btDspBypassActive) engine.setDspGlobalEnabled(preBtDspEnabled)
                btDspBypassActive = false
            }
        }
    }

    /**
     * Bluetooth sample-rate override.
     *
     * Reads [AudioSettingsRepository.bluetoothSampleRateStrategy] and
     * [AudioSettingsRepository.bluetoothBypassDsp], forces a fixed sample rate
     * resolved from the strategy and optionally disables DSP globals.
     * Re-applying the same rate is a no-op.
     */
    private suspend fun applyBtRateOverride() {
        val strategy = audioSettings.bluetoothSampleRateStrategy.first()
        val bypassDsp = audioSettings.bluetoothBypassDsp.first()
        // The device's maximum Bluetooth rate is read from the current device info, and 0 or less
        // means unknown.
        val deviceInfo = audioDeviceMonitor.deviceInfo.value
        val btMax = deviceInfo.btMaxSampleRate
        // Bluetooth output always plays DSD as PCM.
        engine.setDsdMode(ru.minevo.audioengine.DsdMode.PCM)

        // AUTO_MATCH_DEVICE_MAX with unknown caps → leave engine in PCM mode
        // with no rate override.
        if (btMax <= 0 && strategy == BluetoothSampleRateStrategy.AUTO_MATCH_DEVICE_MAX) {
            return
        }

        // Only reached with a known maximum or a fixed strategy, so the rate is always positive
        // here.
        val rate = resolveBtRate(strategy, btMax)

        // No-op if this rate is already applied.
        if (rate == appliedBtRate) return
        appliedBtRate = rate

        Log.i(TAG, "BT routing — applying rate=$rate (strategy=$strategy, max=$btMax), bypassDsp=$bypassDsp")

        // Rate mode 1 is the same value applyBluetoothRouting uses for "fixed".
        engine.setSampleRateMode(1)
        engine.setFixedSampleRate(rate)

        if (bypassDsp) {
            // The global switch is saved before it is turned off, so routing away from Bluetooth
            // can restore it.
            preBtDspEnabled = _dspState.value.globalEnabled
            btDspBypassActive = true
            engine.setDspGlobalEnabled(false)
        }

        // Restart the stream so the new rate takes effect while playing.
        if (_state.value.isPlaying && !isSourceOpening && gaplessNextIndex < 0) {
            Log.i(TAG, "BT routing — rate changed while playing, restarting stream")
            transition("bt_rate") { restartStreamAtBtRate(this) }
        }
    }

    /** Restarts the stream on the lease so a new Bluetooth rate takes effect. */
    private suspend fun restartStreamAtBtRate(lease: AudioEngine.TransitionLease) {
        lease.resetStream()
        lease.playAtNewBtRate()
    }

    internal fun resolveBtRate(strategy: BluetoothSampleRateStrategy, btMax: Int): Int =
        when (strategy) {
            // Example: AUTO_MATCH with a maximum of 96000 gives 96000, and with an unknown maximum
            // 48000, though applyBtRateOverride returns before that case.
            BluetoothSampleRateStrategy.AUTO_MATCH_DEVICE_MAX -> if (btMax > 0) btMax else 48000
            BluetoothSampleRateStrategy.FORCE_48000_HZ -> 48000
            BluetoothSampleRateStrategy.FORCE_44100_HZ -> 44100
            BluetoothSampleRateStrategy.FORCE_96000_HZ -> 96000
        }

    /**
     * When Bluetooth A2DP is the active output, marks the BT override active
     * and applies the Bluetooth rate override asynchronously.
     */
    internal fun ensureBluetoothRoutingBeforePlay() {
        val deviceInfo = audioDeviceMonitor.deviceInfo.value
        // Any other route leaves the override state alone here.
        if (deviceInfo.type != AudioOutputType.BLUETOOTH_A2DP) return
        if (!btOverrideActive) {
            btOverrideActive = true
            Log.i(TAG, "BT routing active (pre-play)")
        }
        // Reapply current strategy + bypass through the regular async path.
        scope.launch { applyBtRateOverride() }
    }

    private fun stopRadio() {
        // Close the OkHttp response (if set), then cancel the radio job.
        currentRadioOkHttpResponse?.let { runCatching { it.close() } }
        // The response is closed before the job is cancelled, which unblocks a read the job may be
        // waiting in.
        currentRadioOkHttpResponse = null
        radioJob?.cancel()
        radioJob = null
    }

    internal fun closeCurrentSource() {
        // Close write-side PFD
        currentWritePfd?.let { runCatching { it.close() } }
        // Every per-track source is released here: pipe write side, radio response, SMB source,
        // DLNA reader, ISO key and any preload. currentPfd is left for the next open to replace.
        currentWritePfd = null
        // Close OkHttp response (network radio)
        currentRadioOkHttpResponse?.let { runCatching { it.close() } }
        currentRadioOkHttpResponse = null
        // Close file/SMB sources
        currentSource?.close()
        currentSource = null
        dlnaRangeReader?.close()
        dlnaRangeReader = null
        currentIsoSourceKey = null
        // Discard any pending gapless preload.
        cancelPendingGaplessPreload()
    }

    internal fun closeGaplessPfd() {
        gaplessPfd?.let { runCatching { it.close() } }
        // Failures closing the descriptor are ignored, and the field is cleared either way.
        gaplessPfd = null
    }

    /**
     * Drops the staged SMB gapless range source and releases its preload
     * handle on the IO dispatcher.
     */
    private fun closeGaplessRange() {
        val h = gaplessRangeHandle
        gaplessRangeHandle = null
        gaplessRangeSource = null
        // The fields are cleared at once, so later code sees no staged source even before the IO
        // close has finished.
        if (h != null) scope.launch(Dispatchers.IO) { closeGaplessRange(h) }
    }

    /**
     * Is gapless preload permitted right now? Not in transition mode 2 and
     * not with Repeat-One.
     */
    internal fun isGaplessPreloadAllowed(): Boolean =
        gaplessTransitionMode != 2 &&
            _state.value.repeatMode != RepeatMode.ONE

    /**
     * Discards any gapless preload so a stale `gaplessForIndex` can never
     * promote a track that's no longer next.
     */
    internal fun cancelPendingGaplessPreload() {
        // The indexes are cleared first, so a completion handled meanwhile no longer sees an armed
        // successor.
        gaplessNextIndex = -1
        gaplessForIndex = -1
        gaplessIsoInPlace = false
        // The engine's next slot is cancelled before the staged descriptor and range are closed.
        engine.cancelNext()
        closeGaplessPfd()
        closeGaplessRange()
    }

    /**
     * Applies the DSD mode for [track] before its gapless preload; non-DSD
     * tracks use PCM.
     */
    internal suspend fun applyDsdModeForPreload(track: Track) {
        // The user's DSD setting applies only to DSD tracks; everything else is switched to PCM
        // before the next decoder opens.
        val dsdMode = if (track.format == AudioFormat.DSD) {
            audioSettings.dsdMode.first()
        } else {
            DsdMode.PCM
        }
        applyDsdModeToEngine(dsdMode)
    }


    private fun preloadNextGaplessDecoder() {
        // The preload arms the engine's next slot for the following queue entry. It returns while
        // another preload is opening, when no successor exists, or when that index is already
        // armed.
        if (gaplessPreloading) return
        val nextIdx = nextIndex(forward = true)
        if (nextIdx < 0 || nextIdx == gaplessNextIndex) return
        val nextTrack = queue[nextIdx]
        // Radio tracks are never preloaded.
        if (isRadio(nextTrack)) return

        // Next track is a fragment of the same ISO container as the current one:
        // preload that fragment in place.
        val nextBaseKind = stripIsoTrackMarker(nextTrack.sourcePath.orEmpty(), nextTrack.format)
        // A path that changes when stripped carries an ISO track marker.
        if (nextBaseKind != nextTrack.sourcePath) {
            val nextKey = trackIsoKey(nextTrack) ?: return
            if (nextKey != currentIsoSourceKey) return // different container
            // Example: ".../disc.iso#3" arms sub-song 3 inside the already loaded image.
            val nextTrackNum = nextTrack.sourcePath?.substringAfterLast("#")?.toIntOrNull()
                ?: return
            val armed = engine.prepareNextIsoTrack(nextTrackNum)
            // The in-place preload is kept only if no successor is armed yet and gapless is
            // allowed.
            if (armed && gaplessNextIndex < 0 && isGaplessPreloadAllowed()) {
                gaplessForIndex = index
                gaplessNextIndex = nextIdx
                gaplessIsoInPlace = true
                Log.d("EnginePlayer", "gapless preload (iso in-place): \"${nextTrack.title}\"")
            } else {
                // Slot already taken or preload not allowed: free the engine slot.
                gaplessIsoInPlace = false
                engine.cancelNext()
            }
            return
        }

        // Preload target moved: drop the previous next-slot and its resources.
        if (gaplessNextIndex >= 0 && gaplessNextIndex != nextIdx) {
            engine.cancelNext()
            closeGaplessPfd()
            closeGaplessRange()
        }
        // The armed index is cleared while the new preload opens; gaplessPreloading marks the work
        // in flight.
        gaplessNextIndex = -1
        gaplessPreloading = true
        gaplessForIndex = index
        // The start time feeds gaplessPreloadMs in the finally block below.
        val preloadT0 = System.currentTimeMillis()
        // если next track — из not-primary source, нужен streaming preload
        val sourceId = nextTrack.sourceId
        if (sourceId != null) {
            val sourcePath = nextTrack.sourcePath
            // A source track without a path can't be opened, so the flag is cleared and nothing is
            // armed.
            if (sourcePath.isNullOrEmpty()) {
                gaplessPreloading = false
                return
            }
            scope.launch(Dispatchers.IO) {
                try {
                    val config = sourceRepository.getById(sourceId)
                    if (config == null) return@launch
                    // SMB tracks: preload through a seekable range reader.
                    if (config is MusicSourceConfig.Smb) {
                        // A separate SMB source is built for the successor, so the current track's
                        // reader is untouched.
                        val src = SmbRangeEngineSource(engine, sourceBrowser, smbPool, config)
                        val handle = src.openForPreload(nextTrack) ?: return@launch
                        // The DSD mode is applied before the engine prepares the next stream.
                        applyDsdModeForPreload(nextTrack)
                        val promoted = engine.prepareNextRangeStream(
                            handle.reader as AudioEngine.RangeReader,
                            handle.size,
                            handle.formatHint,
                        )
                        // false means the engine did not take the reader, so the handle is
                        // discarded here.
                        if (!promoted) {
                            src.discard(handle) // engine refused the preload
                            return@launch
                        }
                        // Set inside preloadSmbRangeGapless; if it stays false the handle was not
                        // taken over and is discarded here.
                        val committed = Ref.BooleanRef()
                        // The hand-off runs on Main, where the adapter's other gapless fields are
                        // written.
                        withContext(Dispatchers.Main) {
                            preloadSmbRangeGapless(this@EnginePlayerAdapter, src, handle, nextIdx, committed, nextTrack)
                        }
                        if (!committed.element) src.discard(handle)
                        return@launch
                    }
                    val opened = sourceBrowser.openSource(config, sourcePath)
                    when (opened) {
                        is OpenedSource.Local -> {
                            applyDsdModeForPreload(nextTrack)
                            val pfd = opened.fdHolder as ParcelFileDescriptor
                            // A local file is handed over by fd from offset 0. A refused fd is
                            // closed here; an accepted one is handed to preloadFdGapless.
                            val promoted = engine.prepareNextFd(pfd.fd, 0L, opened.size)
                            if (promoted) {
                                withContext(Dispatchers.Main) {
                                    preloadFdGapless(this@EnginePlayerAdapter, pfd, nextIdx, nextTrack)
                                }
                            } else {
                                runCatching { pfd.close() }
                            }
                        }
                        else -> {
                            // Only local descriptors are preloaded here; release an opened stream.
                            ((opened as? OpenedSource.Stream)?.streamHolder as? InputStream)
                                ?.runCatching { close() }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("EnginePlayer", "gapless preload (multi-source) failed: ${e.message}")
                } finally {
                    gaplessPreloading = false
                    gaplessPreloadMs = (System.currentTimeMillis() - preloadT0)
                        .coerceIn(300L, 30_000L)
                }
            }
        } else {
            // Tracks without a source id are preloaded by their URI path, and nothing is armed
            // without a path.
            val path = nextTrack.uri.path ?: run {
                gaplessPreloading = false
                return
            }
            scope.launch(Dispatchers.IO) {
                preloadNextGaplessDecoder(path, nextTrack, preloadT0, nextIdx)
            }
        }
    }

    /**
     * Returns a key that uniquely identifies a multi-track DSD ISO source associated with this track, or null if the track is not from an ISO image.
     * ISO virtual tracks have sourcePath of the form "basePath#N" where N is the 1-based track index; the basePath is the same for all tracks in a single ISO file.
     */
    private fun trackIsoKey(track: Track): String? {
        // Only DSD tracks from a configured source get a key; other tracks return null and never
        // take the ISO paths.
        if (track.format != AudioFormat.DSD) return null
        val srcId = track.sourceId ?: return null
        val sp = track.sourcePath ?: return null
        // ISO tracks are labelled with "#" in the path; strip the number to get the file path
        val basePath = sp.substringBeforeLast('#', missingDelimiterValue = sp)
        // Example: source id "s1" with path "/m/a.iso#4" gives "s1|/m/a.iso"; every track of that
        // image shares the key.
        return "$srcId|$basePath"
    }

    /**
     * Returns true when [nextTrack] is a CUE virtual track that lives in the same audio file as the current track but belongs to a different position (i.e. user clicked a different CUE line).
     */
    private fun isCueSameFileTransition(nextTrack: Track): Boolean {
        // Non-CUE tracks, the same track and tracks without a known file are never same-file
        // transitions.
        if (!nextTrack.isCueTrack) return false
        val current = _state.value.currentTrack ?: return false
        if (current.matchesTrack(nextTrack)) return false // same track
        val currentParent = physicalSourcePath(current) ?: return false
        val nextParent    = physicalSourcePath(nextTrack) ?: return false
        return currentParent == nextParent
    }

    /**
     * Returns the actual audio file path for a track: cueFilePath when set, otherwise sourcePath.
     */
    private fun physicalSourcePath(track: Track): String? =
        track.cueFilePath ?: track.sourcePath

    /**
     * Resolve the correct duration for a track / engine combination.
     * - CUE track: trust the track's durationMs when positive; otherwise
     *   fall back on engineDurationMs minus cueOffsetMs; else 0.
     * - Generic case: prefer the engine's value when positive; otherwise
     *   fall back to the track's durationMs.
     */
    fun resolveDuration(track: Track?, engineDurationMs: Long): Long = when {
        track == null -> engineDurationMs
        track.isCueTrack -> {
            when {
                track.durationMs > 0L -> track.durationMs
                // Example: no stored duration, an engine duration of 600 000 ms and an offset of
                // 240 000 ms give 360 000 ms.
                engineDurationMs > 0L -> (engineDurationMs - track.cueOffsetMs).coerceAtLeast(0L)
                else -> 0L
            }
        }
        else -> engineDurationMs.takeIf { it > 0L } ?: track.durationMs
    }

    /**
     * On the first play of a multi-track DSD ISO, the queue contains a single entry for the whole ISO file. This function
     * replaces that single entry with one Track per disc track.
     *
     * Algorithm:
     *  1. Read the track layout from the ISO's TOC.
     *  2. If the TOC is unavailable, fall back on sub-song iteration:
     *     iterate indices startIndex+1..N, record duration + tags, then
     *     restore the original sub-song index.
     *  3. Replace the queue entries for this ISO key with the new per-track
     *     entries and position the player at the first inserted entry.
     */
    suspend fun expandIsoTracks(baseTrack: Track) {
        val trackCount = engine.getTrackCount()
        // A single-track image is left as it is.
        if (trackCount <= 1) return

        val isoKey = trackIsoKey(baseTrack) ?: return
        // The key is recorded so later loads and preloads recognise this image.
        currentIsoSourceKey = isoKey

        // Parse the originally requested sub-song index from sourcePath.
        val sourcePath = baseTrack.sourcePath ?: return
        val basePath = sourcePath.substringBeforeLast('#', missingDelimiterValue = sourcePath)
        // A missing or unparsable number starts at 1, and larger numbers are clamped. Example:
        // "#9" on a 6-track image becomes 6.
        val startIndex = sourcePath.substringAfterLast('#').toIntOrNull()?.coerceIn(1, trackCount) ?: 1

        val newTracks = withContext(Dispatchers.IO) {
            // The TOC-derived layout is preferred over sub-song iteration.
            val tocResult = readIsoTracksFromToc(baseTrack, basePath, trackCount, startIndex)
            if (tocResult != null) {
                tocResult
            } else {
            // ── Fallback: sub-song iteration ──
            val tracks = mutableListOf<Track>()

            // Keep the track we already have as the first entry.
            tracks += baseTrack.copy(sourcePath = "$basePath#$startIndex")

            for (i in (startIndex + 1)..trackCount) {
                // Sub-songs the engine can't select are skipped.
                if (!engine.selectTrack(i)) continue
                val tags = engine.getTags()
                val dur  = engine.getDurationMs().takeIf { it > 0L } ?: 0L
                tracks += baseTrack.copy(
                    title      = tags?.getOrNull(0)?.takeIf { it.isNotBlank() } ?: appContext.getString(R.string.app_iso_track_title_fallback, i),
                    artist     = tags?.getOrNull(1)?.takeIf { it.isNotBlank() } ?: baseTrack.artist,
                    album      = tags?.getOrNull(2)?.takeIf { it.isNotBlank() } ?: baseTrack.album,
                    durationMs = dur,
                    sourcePath = "$basePath#$i",
                )
            }

            // Restore the originally selected sub-song so the engine remains in a consistent state.
            engine.selectTrack(startIndex)
            tracks
            }
        }

        // Rebuild the queue: replace the single ISO entry with the expanded list.
        val oldIndex    = index
        // Example: queue [A, iso, B] with index 1 gives insertAt 1, so the expanded tracks land
        // between A and B and index points to the first of them.
        val withoutIso  = queue.filter { trackIsoKey(it) != isoKey }
        // Position among all non-ISO tracks that come before the current one.
        val insertAt    = queue.take(oldIndex).count { trackIsoKey(it) != isoKey }
        queue = withoutIso.take(insertAt) + newTracks + withoutIso.drop(insertAt)
        index = insertAt

        _state.update { it.copy(queue = queue, currentIndex = index) }
        Log.i("EnginePlayer",
            "expandIsoTracks: ${newTracks.size} tracks inserted (start=$startIndex, total queue=${queue.size})")
    }

    suspend fun startPlaybackForCurrentTrack(
        lease: AudioEngine.TransitionLease,
        track: Track,
        title: String?,
        artist: String?,
        album: String?,
        artworkUri: Uri?,
        preloadNext: Boolean = false,
        playInfoLabel: String? = null,
    ) {
        // When casting, the local engine is not played. The file is pushed to the device instead,
        // and the ticker starts only if the push succeeded.
        if (_state.value.isCasting) {
            Log.d("EnginePlayer", "casting: skipped local engine.play()")
            startPlaybackService()
            if (preloadNext) preloadNextTrack()
            val ok = pushToCastDevice(
                track,
                title,
                artist,
                album,
                artworkUri,
            )
            if (!ok) {
                _state.update { it.copy(isPlaying = false) }
            } else {
                startPositionTicker()
            }
            return
        }

        // The local path requests focus before playing, and the service and ticker start after
        // play.
        requestAudioFocus()

        lease.play()

        if (playInfoLabel != null) {
            Log.d("EnginePlayer", "play() info=$playInfoLabel")
        }

        startPlaybackService()
        startPositionTicker()

        // Only the next track's artwork is warmed here; the gapless decoder preload is armed by
        // the ticker.
        if (preloadNext) preloadNextTrack()
    }

    private suspend fun readIsoTracksFromToc(
        track: Track,
        basePath: String,
        trackCount: Int,
        startNum: Int,
    ): List<Track>? {
        return try {
            // SMB and content:// paths are read through ranged reads of the source.
            val meta = if (track.sourceKind == MusicSourceKind.SMB || basePath.startsWith("content://")) {
                val sid = track.sourceId ?: return null
                val src = sourceRepository.getById(sid) ?: return null
                val size = sourceBrowser.openSize(src, basePath)
                if (size <= 0) {
                    Log.w("EnginePlayer", "readIsoTracksFromToc: openSize failed for $basePath")
                    return null
                }
                // Each range read opens a fresh ranged stream, blocking the IO thread with
                // runBlocking, and reads until the length or end of stream before closing it. A
                // failure returns 0 bytes.
                val reader = RangeReader { offset, length, buffer ->
                    val range = runBlocking {
                        openIsoRange(src, basePath, offset, length)
                    } ?: return@RangeReader 0
                    val stream = range.streamHolder as InputStream
                    try {
                        var total = 0
                        while (total < length) {
                            val r = stream.read(buffer, total, length - total)
                            if (r <= 0) break
                            total += r
                        }
                        total
                    } catch (e: Exception) {
                        Log.w("EnginePlayer", "toc range read failed at $offset: ${e.message}")
                        0
                    } finally {
                        stream.close()
                    }
                }
                sacdMetaProvider.readSacdMetadataRange(reader, size)
            } else {
                sacdMetaProvider.readSacdMetadata(basePath)
            }
            // A TOC whose track count differs from the engine's is rejected, so numbering by '#'
            // stays consistent.
            if (meta == null || meta.tracks.size != trackCount) {
                Log.w(
                    "EnginePlayer",
                    "readIsoTracksFromToc: meta=${meta != null} " +
                        "tocTracks=${meta?.tracks?.size ?: -1} engineTracks=$trackCount → fallback",
                )
                return null
            }
            Log.i(
                "EnginePlayer",
                "readIsoTracksFromToc: '$basePath' ${meta.tracks.size} tracks from TOC (no selectTrack)",
            )
            // Only tracks from startNum on are built. The first keeps the base track's metadata,
            // and the rest take TOC titles or a numbered fallback.
            buildList(trackCount) {
                add(track.copy(sourcePath = "$basePath#$startNum"))
                for (i in startNum + 1..trackCount) {
                    val toc = meta.tracks[i - 1]
                    add(
                        track.copy(
                            title = toc.title.ifBlank {
                                appContext.getString(R.string.app_iso_track_title_fallback, i)
                            },
                            artist = track.artist,
                            album = meta.albumTitle.ifBlank { track.album },
                            durationMs = toc.durationMs,
                            sourcePath = "$basePath#$i",
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            Log.w("EnginePlayer", "readIsoTracksFromToc failed: ${e.message}")
            null
        }
    }

    /**
     * Прочитать метаданные диска в фоне, если трек лежит в ISO-образе.
     */
    fun cacheDiscMetadata(track: Track) {
        val sp = track.sourcePath ?: return
        // Paths without '#' are used whole, since substringBeforeLast returns the input when the
        // delimiter is missing.
        val basePath = sp.substringBeforeLast("#")
        if (!basePath.endsWith(".iso", ignoreCase = true)) return
        scope.launch(Dispatchers.IO) {
            cacheDiscMetadata(basePath, track)
        }
    }

    fun finishSessionRestore() {
        // The flag is cleared before the save, so this save and later scheduled ones are written.
        isRestoringSession = false
        scope.launch(Dispatchers.IO) { savePlaybackSessionNow() }
    }

    /** Casting: sends a new file to the Cast device.
     *
     * autoPlay=false: loads the file without starting playback.
     */
    internal suspend fun pushToCastDevice(
        track: Track,
        title: String?,
        artist: String?,
        album: String?,
        artworkUri: Uri?,
        autoPlay: Boolean = true
    ): Boolean {
        // Falls back to the title when the URI has no path segment; both may be null, and the
        // result is passed on as fileName, empty when both are.
        val mime = track.uri.lastPathSegment ?: title
        Log.i("EnginePlayer", "casting: setProxyFile uri=${track.uri}")
        // Any exception from the proxy counts as a failed push, like a false result.
        val ok = try {
            // With a cue offset the file is loaded paused and started after the seek below.
            castingRepository.setProxyFile(
                uri = track.uri,
                title = title.orEmpty(),
                artist = artist.orEmpty(),
                album = album.orEmpty(),
                artworkUri = artworkUri,
                fileName = mime.orEmpty(),
                sourceId = track.sourceId,
                autoPlay = autoPlay && track.cueOffsetMs <= 0L,
                sourcePath = track.cueFilePath ?: track.sourcePath
            )
        } catch (t: Throwable) {
            Log.e("EnginePlayer", "casting: setProxyFile error: ${t.message}", t)
            false
        }
        if (!ok) {
            Log.w("EnginePlayer", "casting: push failed — device not started")
            return false
        }
        // The push time is recorded, and position polling waits 2 s after it.
        lastCastingPushMs = System.currentTimeMillis()
        if (track.cueOffsetMs > 0L) {
            // Example: a CUE track starting at 180 000 ms loads paused, seeks to 180 000 ms, then
            // starts playing.
            runCatching { castingRepository.seek(track.cueOffsetMs) }
        }
        if (autoPlay) {
            runCatching { castingRepository.play() }
        }
        return true
    }

    /** Loads the current queue item; seekPositionMs and autoPlay are passed on to the load sequence. */
    private fun loadCurrentAndPlay(seekPositionMs: Long = 0L, autoPlay: Boolean = true) {
        stopRadio() // radio stops when user picks any track
        pendingPlayRequest = false  // explicit track load — clear pendingPlayRequest
        val gen = ++loadGeneration  // new loadCurrentAndPlay — new generation, older loads will see a stale gen
        // A missing queue entry ends the call, though the generation has already moved on, so
        // older loads turn stale anyway.
        val startTrack = queue.getOrNull(index) ?: return
        // Clear the pause intent left by an earlier focus loss
        pausedByFocusLoss = false

        // focusLossSeq is snapshotted before the load launches, so the load can tell whether focus
        // was lost after it started.
        val focusLossSeqSnapshot = focusLossSeq  // snapshot before the load is launched
        isSourceOpening = true
        deferredCompletionDuringOpen = false  // reset on new source

        // Consume the fresh-queue flag; a fresh queue never counts as the same ISO source.
        val wasFresh = freshQueue
        freshQueue = false

        // A same-ISO switch needs a non-fresh queue and an ISO key equal to the loaded image's
        // key.
        val isSameTrackIso = !wasFresh && (startTrack.let { trackIsoKey(it) }?.let { it == currentIsoSourceKey } ?: false)

        // Whether the next track continues in the same cue source file.
        val isCueSameFileTransition = isCueSameFileTransition(startTrack)

        // A pending preload is cancelled for a same-image switch before the load starts.
        if (isSameTrackIso) cancelPendingGaplessPreload()

        // The position shows the seek target only for a paused restore; an autoplay load starts at
        // 0.
        _state.update { it.copy(isPlaying = false, currentTrack = startTrack,
            positionMs = if (autoPlay) 0L else seekPositionMs.coerceAtLeast(0L), queue = queue, currentIndex = index,
            error = null) }

        transition("load_track") {
            // The whole load sequence runs on IO inside the transition, holding its lease.
            withContext(Dispatchers.IO) {
                this@transition.loadTrackSequence(
                    track = startTrack,
                    currentGen = gen,
                    isIsoSwitch = isSameTrackIso,
                    isCueSameFile = isCueSameFileTransition,
                    seekPositionMs = seekPositionMs,
                    autoPlay = autoPlay,
                    focusAtLoad = focusLossSeqSnapshot
                )
            }
        }
    }

    /** Runs the load of [track] in its own coroutine scope under the given transition lease. */
    internal suspend fun AudioEngine.TransitionLease.loadTrackSequence(
        track: Track,
        currentGen: Int,
        isIsoSwitch: Boolean,
        isCueSameFile: Boolean,
        seekPositionMs: Long,
        autoPlay: Boolean,
        focusAtLoad: Int
    ) {
        // A coroutineScope makes the transition wait for every child the load body launches.
        coroutineScope {
            loadTrackSequenceBody(
                this, isIsoSwitch, isCueSameFile, this@loadTrackSequence, track,
                seekPositionMs, currentGen, autoPlay, focusAtLoad,
            )
        }
    }

    internal suspend fun readArtworkFromEngine(track: Track): Uri? {
        // Check cache first
        val cacheKey = track.sourcePath ?: track.uri.toString()
        artworkCache.getArtworkUri(cacheKey)?.let { return it }

        // Try the artwork the engine reports for the current track
        val artworkBytes = engine.getArtwork()
        if (artworkBytes != null) {
            try {
                // JPEG is recognised by its FF D8 start; anything else is saved as PNG.
                val mime = if (artworkBytes.size >= 4 &&
                    artworkBytes[0] == 0xFF.toByte() && artworkBytes[1] == 0xD8.toByte()) {
                    "image/jpeg"
                } else {
                    "image/png"
                }
                val uri = TagReader.saveArtworkBytes(artworkBytes, mime, cacheKey, appContext.cacheDir)
                artworkCache.putArtworkUri(cacheKey, uri)
                return uri
            } catch (e: Exception) {
                Log.w(TAG, "artwork read failed: ${e.message}")
            }
            // When the engine had bytes that could not be saved, no fallback is tried and nothing
            // is cached.
            return null
        }

        // Fallback for source tracks: search the source folder for artwork
        if (track.sourceId != null && track.sourcePath != null) {
            val result = readFolderArtworkFromSource(track)
            // Folder search results are cached, including misses as null, so a track isn't
            // searched twice.
            artworkCache.putArtworkUri(cacheKey, result)
            return result
        }

        artworkCache.putArtworkUri(cacheKey, null)
        return null
    }

    /**
     * Looks for a cover image file in the track's folder on its music source.
     */
    private suspend fun readFolderArtworkFromSource(track: Track): Uri? {
        try {
            val srcId = track.sourceId ?: return null
            val config = sourceRepository.getById(srcId) ?: return null
            val trackPath = track.sourcePath ?: return null
            // Without a parent folder there is nothing to search.
            val folderPath = SourcePaths.parentOf(trackPath, config)
                ?: return null

            // Negative cache: don't re-search folders already known to have no artwork
            if (artworkCache.isFolderNegative(folderPath)) return null

            // Positive cache: this folder previously had known artwork — read that file
            // by its path without listing the folder again.
            val cachedArtName = artworkCache.getFolderArtworkPath(folderPath)
            if (!cachedArtName.isNullOrEmpty()) {
                val artPath = SourcePaths.artworkPathFor(folderPath, cachedArtName)
                val bytes = sourceBrowser.readSmallFile(config, artPath)
                if (bytes != null && bytes.isNotEmpty()) {
                    val mime = if (cachedArtName.endsWith(".png", true)) "image/png" else "image/jpeg"
                    return TagReader.saveArtworkBytes(bytes, mime, folderPath, appContext.cacheDir)
                }
                // File missing or empty — reset cache entry and fall through to searching the folder
                artworkCache.putFolderArtworkPath(folderPath, "")
            }

            // Search folder for artwork files
            val result = sourceBrowser.findFolderArtwork(config, folderPath)
            if (result != null) {
                val (fileName, bytes) = result
                Log.d(TAG, "folder artwork found: $fileName (${bytes.size} bytes)")
                val mime = when {
                    fileName.endsWith(".png", true) -> "image/png"
                    else -> "image/jpeg"
                }
                // Cache the filename so next tracks in this folder skip the search
                artworkCache.putFolderArtworkPath(folderPath, fileName)
                return TagReader.saveArtworkBytes(bytes, mime, folderPath, appContext.cacheDir)
            }
            Log.d(TAG, "folder artwork: none found in '$folderPath'")
            // Mark folder as artwork-less so it isn't searched again
            artworkCache.markFolderNegative(folderPath)
        } catch (e: Exception) {
            Log.w(TAG, "folder artwork search failed: ${e.message}")
        }
        return null
    }

    private suspend fun readEmbeddedArtwork(config: MusicSourceConfig, path: String): Uri? {
        return try {
            val tagInfo: TrackMetadataProvider.TagInfo = metadataProvider.readTags(config, path)
            // Tag-read failures are logged and count as no artwork.
            tagInfo.artworkUri
        } catch (e: Exception) {
            Log.w(TAG, "embedded artwork failed: ${e.message}")
            null
        }
    }

    // Embedded artwork via metadata provider
    internal suspend fun readEmbeddedArtworkFromTrack(track: Track): Uri? {
        val srcId = track.sourceId ?: return null
        val trackPath = track.sourcePath ?: return null
        val config = sourceRepository.getById(srcId) ?: return null
        val cacheKey = trackPath
        val result = readEmbeddedArtwork(config, trackPath)
        // The embedded result is cached under the track path, including null misses.
        artworkCache.putArtworkUri(cacheKey, result)
        return result
    }

    private fun preloadNextTrack() {
        val nextIdx = nextIndex(forward = true)
        // Only an existing successor index within the queue is warmed.
        if (nextIdx < 0 || nextIdx >= queue.size) return
        val nextTrack = queue[nextIdx]
        // Only for source-based tracks without artwork
        if (nextTrack.sourceId == null) return
        // Tracks that already have artwork need no lookup.
        if (nextTrack.artworkUri != null) return
        // Skip DSD tracks
        if (nextTrack.format == AudioFormat.DSD) return
        // Already cached in memory? Nothing to do.
        val cacheKey = nextTrack.sourcePath ?: nextTrack.uri.toString()
        // The in-memory cache is checked on the calling thread before any IO is launched.
        if (artworkCache.getArtworkUri(cacheKey) != null) return

        scope.launch(Dispatchers.IO) {
            try {
                // The source id was checked non-null above, and a missing config ends the job
                // quietly.
                val config = sourceRepository.getById(nextTrack.sourceId!!) ?: return@launch
                val trackPath = nextTrack.sourcePath ?: return@launch
                val folderPath = SourcePaths.parentOf(trackPath, config)

                // Folder lookups are skipped when there is no folder or it is known to have no artwork
                if (folderPath != null && !artworkCache.isFolderNegative(folderPath)) {
                    // 1) Cached folder artwork filename → full artwork URI
                    val cached = artworkCache.getFolderArtworkPath(folderPath)
                    if (!cached.isNullOrEmpty()) {
                        val artworkPath = SourcePaths.artworkPathFor(folderPath, cached)
                        val bytes = sourceBrowser.readSmallFile(config, artworkPath)
                        if (bytes != null && bytes.isNotEmpty()) {
                            val mime = if (cached.endsWith(".png", ignoreCase = true)) "image/png" else "image/jpeg"
                            val uri = TagReader.saveArtworkBytes(bytes, mime, folderPath, appContext.cacheDir)
                            artworkCache.putArtworkUri(cacheKey, uri)
                            Log.d("EnginePlayer", "preload: cached artwork for '${nextTrack.title}'")
                            return@launch
                        }
                    }

                    // 2) Scan folder for cover files
                    val folderResult = sourceBrowser.findFolderArtwork(config, folderPath)
                    if (folderResult != null) {
                        val (artworkFilename, artworkBytes) = folderResult
                        val mime = if (artworkFilename.endsWith(".png", true)) "image/png" else "image/jpeg"
                        artworkCache.putFolderArtworkPath(folderPath, artworkFilename)
                        val uri = TagReader.saveArtworkBytes(artworkBytes, mime, folderPath, appContext.cacheDir)
                        artworkCache.putArtworkUri(cacheKey, uri)
                        Log.d("EnginePlayer", "preload: found+cached artwork for '${nextTrack.title}'")
                        return@launch
                    }

                    // A folder search that found nothing marks the folder negative for later
                    // tracks.
                    artworkCache.markFolderNegative(folderPath)
                }

                // 3) Embedded artwork
                val embedded = readEmbeddedArtwork(config, trackPath)
                // Embedded artwork is the last step, and its result is cached even when null.
                artworkCache.putArtworkUri(cacheKey, embedded)
                if (embedded != null) {
                    Log.d("EnginePlayer", "preload: embedded artwork for '${nextTrack.title}'")
                }
            } catch (e: Exception) {
                Log.d("EnginePlayer", "preload failed: ${e.message}")
            }
        }
    }

    private fun stripIsoTrackMarker(sourcePath: String, format: AudioFormat): String =
        ru.minevo.playback.source.stripIsoTrackMarker(sourcePath, format)

    // ── Engine loading ─────────────────────────────────────────────────────

    suspend fun AudioEngine.TransitionLease.openTrackToEngine(track: Track): Boolean {
        val scheme = track.uri.scheme
        // HTTP and HTTPS URIs are handled as DLNA streams, after every current source is closed.
        if (scheme == "http" || scheme == "https") {
            closeCurrentSource()
            return openDlnaTrack(track)
        }
        // Tracks from a configured source: look up its config first.
        val sourceId = track.sourceId
        if (sourceId != null) {
            val sourcePath = track.sourcePath
            val sourceConfig = sourceRepository.getById(sourceId)
            if (sourceConfig == null) {
                Log.e("EnginePlayer", "source config not found: $sourceId")
                return false
            }
            // Non-SMB sources: open through the browser and hand a local FD
            // to the engine.
            if (sourceConfig !is MusicSourceConfig.Smb) {
                // The ISO marker is stripped so the browser opens the image file itself.
                val opened = sourceBrowser.openSource(sourceConfig, sourcePath?.let { stripIsoTrackMarker(it, track.format) } ?: "")
                if (opened == null) {
                    Log.e("EnginePlayer", "openSource failed: $sourcePath")
                    return false
                }
                return when (opened) {
                    is ru.minevo.core.repository.OpenedSource.Local -> {
                        val pfd = opened.fdHolder as android.os.ParcelFileDescriptor
                        val old = currentPfd
                        // The old descriptor is closed only after the engine has been given the
                        // new one.
                        val ok = engine.setSourceFd(pfd.fd, 0L, opened.size)
                        old?.let { runCatching { it.close() } }
                        currentPfd = pfd
                        Log.d("EnginePlayer", "setSourceFd(local) ok=$ok fd=${pfd.fd} size=${opened.size}")
                        ok
                    }
                    is ru.minevo.core.repository.OpenedSource.Stream -> {
                        // Streams are not supported here: close and bail.
                        (opened.streamHolder as InputStream).runCatching { close() }
                        Log.e("EnginePlayer", "range stream only supported for SMB sources")
                        false
                    }
                }
            }
            // Drop any prior source and open a fresh range-stream.
            currentSource?.close()
            currentSource = null
            val newSource = SmbRangeEngineSource(engine, sourceBrowser, smbPool, sourceConfig)
            currentSource = newSource
            // A failed open closes the new source and leaves no current SMB source.
            val ok = newSource.open(track)
            if (!ok) {
                currentSource = null
                newSource.close()
            }
            return ok
        }
        val sourcePath = track.uri.path ?: track.uri.toString()
        Log.d("EnginePlayer", "openTrackToEngine(legacy): $sourcePath")

        // ISO images: the engine opens the path itself
        val isIso = sourcePath.endsWith(".iso", ignoreCase = true)

        try {
            if (isIso) {
                // ISO images are opened by path inside the engine, without a pfd.
                val ok = engine.setSource(sourcePath)
                Log.d("EnginePlayer", "setSource(iso) ok=$ok path=$sourcePath")
                return ok
            }
            val pfd = ParcelFileDescriptor.open(File(sourcePath), ParcelFileDescriptor.MODE_READ_ONLY)
            val old = currentPfd
            val size = File(sourcePath).length()
            // The file length is passed as the size so the engine can seek within the fd.
            val ok = engine.setSourceFd(pfd.fd, 0L, size)
            old?.let { runCatching { it.close() } }
            currentPfd = pfd
            Log.d("EnginePlayer", "setSourceFd ok=$ok fd=${pfd.fd} size=$size")
            return ok
        } catch (e: Exception) {
            Log.e("EnginePlayer", "open pfd failed: ${e.message}")
        }

        // Fallback: close and unwind
        closeCurrentSource()
        // The fallback unwinds through the lease and closes the current descriptor, so no stale fd
        // stays attached.
        this.stop()
        currentPfd?.let { runCatching { it.close() } }
        currentPfd = null
        return false
    }

    private suspend fun openDlnaTrack(track: Track): Boolean {
        val url = track.uri.toString()
        // Ask the server for the content length with a HEAD request
        val size = withContext(Dispatchers.IO) {
            // Any HEAD failure counts as an unknown size of -1.
            runCatching {
                streamClient.newCall(Request.Builder().url(url).head().build()).execute().use { response ->
                    response.header("Content-Length")?.toLongOrNull() ?: -1L
                }
            }.getOrDefault(-1L)
        }
        Log.d("EnginePlayer", "DLNA: HEAD size=$size url=$url")
        // A known length allows a seekable range reader; without it the stream is piped, and
        // seeking within a pipe is not possible.
        if (size > 0L) {
            val reader = DlnaRangeReader(url, streamClient)
            // The reader is kept so closeCurrentSource can close it.
            dlnaRangeReader = reader
            // Format hint for the engine: 2 for DSD, 1 otherwise
            val formatHint = if (track.format == AudioFormat.DSD) 2 else 1
            val ok = engine.setSourceRangeStream(reader, size, formatHint)
            Log.d("EnginePlayer", "DLNA: setSourceRangeStream ok=$ok size=$size url=$url")
            return ok
        }
        Log.w("EnginePlayer", "DLNA: no Content-Length, fallback to pipe streaming")
        return openHttpViaFd(track)
    }

    /**
     * Opens an HTTP track through a pipe: a writer coroutine fills the write
     * side while the engine reads from the read side. The previous read-side
     * PFD is closed once the engine has the new one.
     */
    private suspend fun openHttpViaFd(track: Track): Boolean {
        val url = track.uri.toString()
        // Index 0 of the pipe is the read end and index 1 the write end.
        val pipe = ParcelFileDescriptor.createPipe()
        val readFd = pipe[0]
        val writeFd = pipe[1]

        val previousPfd = currentPfd
        // The writer captures its own writeFd, so replacing the field later
        // does not affect a running writer.
        currentWritePfd = writeFd
        val writerJob = scope.launch(Dispatchers.IO) {
            pipeHttpToFd(url, writeFd)
        }
        // A size of -1 tells the engine the length is unknown.
        val ok = engine.setSourceFd(readFd.fd, 0L, -1L)
        previousPfd?.let { runCatching { it.close() } }
        currentPfd = readFd
        Log.d(TAG, "DLNA pipe: setSourceFd ok=$ok fd=${readFd.fd} url=$url")
        if (!ok) {
            // If the engine refuses the read end, the writer is cancelled and the write side stays
            // in currentWritePfd until closeCurrentSource.
            writerJob.cancel()
            return false
        }
        return true
    }

    fun requestAudioFocus(): Boolean {
        // With automatic focus off this returns false without asking the system.
        if (!autoFocusEnabled) return false
        if (hasAudioFocus) return true
        val result = audioManager.requestAudioFocus(
            focusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN,
        )
        // Only a granted request marks focus as held; a delayed or failed result leaves it false.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.d(TAG, "requestAudioFocus: granted=$hasAudioFocus (result=$result)")
        return hasAudioFocus
    }

    fun transition(reason: String, body: suspend AudioEngine.TransitionLease.() -> Unit) {
        // Every transition in the adapter goes through this one call to the engine.
        engine.transition(reason, body)
    }

    /**
     * Releases the output and closes the USB connection, unless keep-alive is
     * on, a source is being opened, or a gapless successor is pending.
     */
    suspend fun releaseOutputSafely(lease: AudioEngine.TransitionLease, reason: String) {
        // With keep-alive on the output is never released here.
        if (keepAliveEnabled) return
        if (isSourceOpening || gaplessNextIndex >= 0) {
            Log.d(TAG, "releaseOutput skip ($reason): srcOpen=$isSourceOpening gapless=$gaplessNextIndex")
            return
        }
        Log.i(TAG, "releaseOutput: $reason")
        lease.releaseOutput()
        // The USB connection is closed after the output is released, and the wire check is
        // re-armed so it starts afresh on the next open.
        closeUsbConnection(lease)
        rearmWireVerification()
    }

    fun abandonAudioFocus() {
        // Abandoning is skipped when focus isn't held.
        if (!hasAudioFocus) return
        audioManager.abandonAudioFocus(focusChangeListener)
        hasAudioFocus = false
        Log.d(TAG, "abandonAudioFocus")
    }

    // ── Gapless transition ─────────────────────────────────────────────────────

    /**
     * Moves the adapter to the pre-opened gapless successor: updates the state,
     * hands the preloaded descriptor and reader over to the current slot and
     * closes the previous source.
     */
    fun handleGaplessTransition() {
        val next = gaplessNextIndex
        // An unset or out-of-range successor index is ignored.
        if (next < 0 || next !in queue.indices) return
        lastGaplessTransitionAtMs = System.currentTimeMillis()
        index = next
        val track = queue[next]
        // The duration comes from the engine, which has already switched to the successor.
        val duration = resolveDuration(track, engine.getDurationMs())
        val engineInfo = engine.getAudioInfo()
        // The audio info is rebuilt from the engine's report for the new track.
        val audioInfo = AudioInfo(
            engineInfo.sampleRate,
            engineInfo.bitDepth,
            engineInfo.channels,
            engineInfo.isFloat,
            engineInfo.dsdRate,
            engineInfo.outputSampleRate,
        )
        _state.update {
            it.copy(
                currentTrack = track,
                positionMs = 0L,
                durationMs = duration,
                currentIndex = index,
                audioInfo = audioInfo,
                usbVolumeHardware = engine.getUsbVolumeHardware(),
            )
        }

        // The preloaded local fd becomes currentPfd and the old one is closed. With no preloaded
        // fd, currentPfd becomes null.
        val transferred = gaplessPfd
        gaplessPfd = null
        currentPfd?.let { runCatching { it.close() } }
        currentPfd = transferred

        val oldSource = currentSource
        val pendSrc = gaplessRangeSource
        val pendHandle = gaplessRangeHandle
        val isoInPlace = gaplessIsoInPlace
        gaplessRangeSource = null
        gaplessRangeHandle = null
        gaplessIsoInPlace = false
        // An in-place ISO successor keeps the same source object, so the SMB source is neither
        // adopted nor replaced.
        if (!isoInPlace) {
            if (pendSrc != null && pendHandle != null) {
                pendSrc.takeOver(pendHandle)
                currentSource = pendSrc
                Log.d(TAG, "gapless transition (smb range): adopted preload reader")
            } else {
                currentSource = null
            }
        }
        // The old source is closed off the main thread unless it was the one adopted.
        if (!isoInPlace && oldSource != null && oldSource !== currentSource) {
            scope.launch(Dispatchers.IO) {
                runCatching { oldSource.close() }
            }
        }
        // The armed index is cleared only after the hand-over, so completions seen during it stay
        // stale.
        gaplessNextIndex = -1
        scheduleSaveSession()
        Log.d(TAG, "gapless transition: \"${track.title}\" (index=$next)")
        scope.launch {
            // Only enrich if the user hasn't moved on in the meantime.
            if (index == next && queue.getOrNull(index)?.id == track.id) {
                enrichCurrentTrackFromEngine()
            }
        }
    }

    /**
     * CUE same-file advance: the next track lives in the same file, so only the
     * queue index and the UI state move to it while the engine keeps playing.
     */
    private fun advanceCueSameFile(nextIdx: Int, nextTrack: Track, rawPos: Long) {
        // Example: a raw file position of 240 300 ms with the next offset at 240 000 ms gives 300
        // ms into the next track.
        val newPos = (rawPos - nextTrack.cueOffsetMs).coerceAtLeast(0L)
        val newDur = resolveDuration(nextTrack, engine.getDurationMs())
        index = nextIdx
        // Any gapless preload is dropped, since the engine keeps playing the same file.
        cancelPendingGaplessPreload()

        _state.update {
            it.copy(
                currentTrack = nextTrack,
                positionMs = newPos,
                durationMs = newDur,
                currentIndex = nextIdx,
                error = null,
            )
        }
        scheduleSaveSession()
        Log.d(TAG, "CUE same-file handoff: \"${nextTrack.title}\" idx=$nextIdx pos=${newPos}ms")
    }

    // ── Internal helpers ───────────────────────────────────────────────────────

    /**
     * Fills in title, artist, album and artwork of the current track from the
     * engine's tags and the artwork sources. Blank tags keep the track's own
     * values.
     */
    private suspend fun enrichCurrentTrackFromEngine() {
        val idx = index
        val fresh = queue.getOrNull(idx) ?: return
        val tags = engine.getTags()
        // DSD artwork comes only from the engine. Other formats prefer the track's own artwork,
        // then a cached hit, then the engine, then embedded tags.
        val artworkUri: Uri? = if (fresh.format == AudioFormat.DSD) {
            readArtworkFromEngine(fresh)
        } else {
            val cacheKey = fresh.sourcePath ?: fresh.uri.toString()
            val cached = artworkCache.getArtworkUriResult(cacheKey)
            when {
                fresh.artworkUri != null -> fresh.artworkUri
                cached is ArtworkLruCache.Result.Present -> cached.uri
                else -> readArtworkFromEngine(fresh) ?: readEmbeddedArtworkFromTrack(fresh)
            }
        }
        val effectiveArtwork = artworkUri ?: fresh.artworkUri

        val updated: Track
        if (tags != null) {
            val t = tags.getOrNull(0) ?: ""
            val a = tags.getOrNull(1) ?: ""
            val al = tags.getOrNull(2) ?: ""
            val useTags = t.isNotBlank() || a.isNotBlank()
            // With no usable title or artist and unchanged artwork, only the artwork field is
            // rewritten and the queue is left as it is.
            if (!useTags && effectiveArtwork == fresh.artworkUri) {
                updated = fresh.copy(artworkUri = effectiveArtwork)
            } else {
                updated = fresh.copy(
                    title = t.ifBlank { fresh.title },
                    artist = a.ifBlank { fresh.artist },
                    album = al.ifBlank { fresh.album },
                    artworkUri = effectiveArtwork,
                )
                // The queue entry is replaced only if it still holds the same track id.
                if (idx in queue.indices && queue[idx].id == fresh.id) {
                    queue = queue.toMutableList().also { it[idx] = updated }
                }
            }
        } else {
            updated = fresh.copy(artworkUri = effectiveArtwork)
        }

        // The state is updated only when something changed, so an unchanged track causes no
        // emission.
        if (updated != fresh || updated.artworkUri != fresh.artworkUri) {
            _state.update { it.copy(currentTrack = updated, queue = queue) }
        }
    }

    fun finishSourceOpening(currentGen: Int) {
        // Stale generations are ignored, so an old load can't clear the flag of a newer one.
        if (currentGen != loadGeneration) return
        isSourceOpening = false
        if (deferredCompletionDuringOpen) {
            deferredCompletionDuringOpen = false
            // A deferred completion advances only if the engine is not playing, and only if no
            // newer load started by the time it runs.
            if (!engine.isPlaying()) {
                Log.d("EnginePlayer", "completion after open without playback — advancing")
                scope.launch { if (currentGen == loadGeneration) handleCompletion() }
            }
        }
    }

    // ── Completion handling ────────────────────

    fun handleCompletion() {
        if (gaplessNextIndex >= 0) {
            // While the gapless preload is still allowed and the seam didn't fail, this completion is stale.
            val seamFailed = engine.consumeIsoSeamFailure()
            // An armed successor with gapless still allowed and no failed ISO seam means the
            // engine will switch by itself, so this completion is ignored.
            if (isGaplessPreloadAllowed() && !seamFailed) {
                Log.d("EnginePlayer", "handleCompletion: stale (gaplessIdx=$gaplessNextIndex srcOpen=$isSourceOpening)")
                return
            }
            // Preload no longer allowed or seam failed — cancel stale preload
            Log.d("EnginePlayer", "handleCompletion: dropping stale gapless preload (mode=$gaplessTransitionMode repeat=${_state.value.repeatMode} isoSeamFailed=$seamFailed)")
            cancelPendingGaplessPreload()
        }
        // If the source is still opening, defer completion until finishSourceOpening
        if (isSourceOpening) {
            deferredCompletionDuringOpen = true
            Log.d("EnginePlayer", "handleCompletion: deferred during source opening")
            return
        }
        // The ticker stops before any advance; the next load or repeat starts a new one.
        stopPositionTicker()
        // Stop radio stream when a track completes
        stopRadio()
        when (_state.value.repeatMode) {
            RepeatMode.ONE -> {
                // Repeat same track
                _state.update { it.copy(isPlaying = true, positionMs = 0L) }
                transition("repeat_one") {
                    // Repeat-one goes through backend setup again, so a DAC lost meanwhile leaves
                    // playback stopped.
                    when (configureUsbBackend(this)) {
                        BackendSetup.USB_READY, BackendSetup.SYSTEM_OK -> {
                            requestAudioFocus()
                            // The track restarts from its cue offset, which is 0 for plain files.
                            val seekMs = _state.value.currentTrack?.cueOffsetMs ?: 0L
                            seekToMs(seekMs); play(); startPlaybackService(); startPositionTicker()
                        }
                        BackendSetup.DAC_UNAVAILABLE -> _state.update { it.copy(isPlaying = false) }
                    }
                }
            }
            else -> {
                // Repeat-all wraps to the first track in nextIndex; otherwise the end of the queue
                // goes to handleQueueEnd.
                val next = nextIndex(forward = true)
                if (next != -1) {
                    index = next
                    loadCurrentAndPlay()
                } else {
                    handleQueueEnd()
                }
            }
        }
    }

    private fun handleQueueEnd() {
        // Folder continuation runs only with chaining on, not under repeat-all, and never twice at
        // once; otherwise playback stops at the end.
        if (folderChainActive && _state.value.repeatMode != RepeatMode.ALL && !folderAppendInFlight) {
            // The generation is captured before listing, so a load started meanwhile wins.
            val gen = loadGeneration
            folderAppendInFlight = true
            scope.launch {
                try {
                    if (!tryContinueToNextFolder(gen)) stopAtQueueEnd()
                } finally {
                    folderAppendInFlight = false
                }
            }
        } else {
            stopAtQueueEnd()
        }
    }

    private fun stopAtQueueEnd() {
        closeCurrentSource()
        // The position is pinned to the duration, so the UI shows the track as finished.
        _state.update { it.copy(isPlaying = false, positionMs = it.durationMs) }
        abandonAudioFocus()
    }

    // Appends the tracks of the next non-empty sibling folder to the queue and starts playing them.
    private suspend fun tryContinueToNextFolder(gen: Int): Boolean {
        val current = queue.getOrNull(index) ?: return false
        val path = current.sourcePath ?: return false
        val sourceId = current.sourceId ?: return false
        // Only SAF sources are chained.
        val source = sourceRepository.getById(sourceId) as? MusicSourceConfig.Saf ?: return false
        val currentFolder = SourcePaths.parentOf(path, source) ?: return false
        val parentPath = SourcePaths.parentOf(currentFolder, source) ?: return false
        val parentListing = sourceBrowser.listFolder(source, parentPath) ?: return false
        val folders = parentListing.folders ?: return false
        // A folder missing from its siblings gives -1 + 1 = 0, so the search then starts at the
        // first sibling.
        val startIdx = folders.indexOfFirst { it.path == currentFolder } + 1
        if (startIdx >= folders.size) return false

        var tracks: List<Track> = emptyList()
        for (i in startIdx until folders.size) {
            val listing = sourceBrowser.listFolder(source, folders[i].path) ?: continue
            val built = folderQueueBuilder.build(source, listing)
            // The first sibling that yields any tracks is used, and empty folders are skipped.
            if (built.isNotEmpty()) { tracks = built; break }
        }
        if (tracks.isEmpty()) return false
        // A newer load started meanwhile: the found tracks are dropped, and returning true keeps
        // stopAtQueueEnd from stopping that load.
        if (gen != loadGeneration) return true

        originalQueue = originalQueue + tracks
        queue = queue + tracks
        // Example: 8 queued tracks plus 5 appended start playback at index 8.
        val startAt = queue.size - tracks.size
        index = startAt
        _state.update { it.copy(queue = queue, currentIndex = index) }
        loadCurrentAndPlay()
        return true
    }

    private fun nextIndex(forward: Boolean): Int {
        if (queue.isEmpty()) return -1
        // Example: a 5-track queue at index 4 going forward gives 0 under repeat-all and -1
        // otherwise. Repeat-one is treated like off here.
        val candidate = if (forward) index + 1 else index - 1
        if (candidate in queue.indices) return candidate
        return when (_state.value.repeatMode) {
            RepeatMode.ALL -> if (forward) 0 else queue.lastIndex
            else -> -1
        }
    }

    private fun indexInOriginalQueue(): Int {
        val current = queue.getOrNull(index) ?: return index.coerceAtLeast(0)
        // The match uses id and source path, so a copy with edited metadata still matches.
        val originalIndex = originalQueue.indexOfFirst { it.matchesTrack(current) }
        // A track missing from the original order falls back to the old index, clamped into the
        // original list.
        return if (originalIndex >= 0) originalIndex else index.coerceIn(0, originalQueue.lastIndex.coerceAtLeast(0))
    }

    // Keeps the current track first and shuffles the rest behind it.
    private fun buildShuffledQueue(tracks: List<Track>, currentIndex: Int): Pair<List<Track>, Int> {
        if (tracks.size <= 1) {
            // Lists of one or no tracks are returned unchanged, with the index clamped.
            return tracks to currentIndex.coerceIn(0, tracks.lastIndex.coerceAtLeast(0))
        }
        val safeIndex = currentIndex.coerceIn(0, tracks.lastIndex)
        val current = tracks[safeIndex]
        // Only the tracks other than the current one are shuffled.
        val rest = tracks.filterIndexed { idx, _ -> idx != safeIndex }.shuffled()
        return listOf(current) + rest to 0
    }

    private fun Track.matchesTrack(other: Track): Boolean =
        id == other.id && sourcePath == other.sourcePath

    private fun isRadio(track: Track): Boolean = track.sourceKind == MusicSourceKind.RADIO

    internal fun scheduleSaveSession() {
        // No save is scheduled while a session is being restored.
        if (isRestoringSession) return
        sessionSaveJob?.cancel()
        sessionSaveJob = scope.launch(Dispatchers.IO) {
            // Each call cancels the pending save and waits 750 ms, so bursts of queue edits are
            // saved once.
            delay(750)
            savePlaybackSessionNow()
        }
    }

    internal suspend fun savePlaybackSessionNow() {
        val snapshot = _state.value
        val current = snapshot.currentTrack
        // With no track, no index or an empty queue, the stored session is cleared instead.
        if (current == null || index < 0 || queue.isEmpty()) {
            playbackSession.clear()
            return
        }
        playbackSession.save(
            SavedPlaybackSession(
                originalQueue = originalQueue.ifEmpty { queue },
                queue = queue,
                currentIndex = index,
                positionMs = snapshot.positionMs,
                shuffleEnabled = snapshot.shuffleEnabled,
                repeatMode = snapshot.repeatMode,
                continueToNextFolder = folderChainActive
            )
        )
    }

    private suspend fun restoreSavedSession() {
        val session = playbackSession.load() ?: return
        // Sessions with an empty queue or an index outside it are ignored.
        if (session.queue.isEmpty() || session.currentIndex !in session.queue.indices) return
        isRestoringSession = true
        queue = session.queue
        originalQueue = session.originalQueue.ifEmpty { session.queue }
        index = session.currentIndex
        folderChainActive = session.continueToNextFolder
        val track = queue[index]
        _state.update {
            it.copy(
                isPlaying = false,
                currentTrack = track,
                positionMs = session.positionMs.coerceAtLeast(0L),
                shuffleEnabled = session.shuffleEnabled,
                repeatMode = session.repeatMode,
                queue = queue,
                currentIndex = index,
            )
        }
        // A radio track is only shown; it is not reloaded, and restoring ends here.
        if (isRadio(track)) {
            isRestoringSession = false
        } else {
            // Other tracks reload paused at the saved position. Restore stays flagged until the
            // load calls finishSessionRestore.
            loadCurrentAndPlay(session.positionMs.coerceAtLeast(0L), autoPlay = false)
        }
    }

    private fun resumeRadioFromTrack(track: Track) {
        // The station is rebuilt from the track's stored id, title, URI, artwork and artist, with
        // its other fields empty or 0.
        playRadioStation(
            ru.minevo.core.model.RadioStation(
                track.id,
                track.title,
                track.uri.toString(),
                "",
                track.artworkUri?.toString().orEmpty(),
                "",
                track.artist,
                "",
                "",
                "",
                0,
                0,
                0,
            ),
        )
    }

    override fun setPlayerVolume(volume: Float) {
        // The volume rounds to 0.001 steps. Example: 0.12345 becomes 0.123.
        val v = Math.rint((volume.coerceIn(0f, 1f) * 1000).toDouble()).toFloat() / 1000f
        playerVolume = v
        // Clearing lastSyncedVolume forces the sync below even when the target looks unchanged.
        lastSyncedVolume = -1f // форс-синк
        syncVolumeToEngine()
        _state.update { it.copy(playerVolume = v) }
        scope.launch(Dispatchers.IO) {
            // Persisting on IO emits through the settings flow, which VolumeCollector observes.
            audioSettings.setPlayerVolume(v)
        }
    }

    internal fun syncVolumeToEngine(scale: Float = 1f) {
        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // On USB or DAP-native routes the target is playerVolume floored at 0.01; elsewhere it
        // mirrors STREAM_MUSIC as a fraction of its maximum. Example: step 7 of 15 gives about
        // 0.467.
        val targetVol: Float =
            if (_state.value.audioOutputType == AudioOutputType.USB_DAC ||
                engine.getOutputBackend() == ru.minevo.audioengine.OutputBackend.DAP_NATIVE
            ) {
                playerVolume.coerceIn(0.01f, 1f) * scale
            } else {
                if (maxVol > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * scale / maxVol else 0f
            }
        // Changes under 0.001 are skipped.
        if (abs(targetVol - lastSyncedVolume) < 0.001f) return
        lastSyncedVolume = targetVol
        val shouldStartWorker: Boolean
        synchronized(VOLUME_SYNC_LOCK) {
            // Only the newest target is kept. A running worker picks it up, and otherwise a new
            // worker is started.
            pendingVolumeTarget = targetVol
            if (!volumeSyncInFlight) {
                volumeSyncInFlight = true
                shouldStartWorker = true
            } else {
                shouldStartWorker = false
            }
        }
        if (shouldStartWorker) drainVolumeSync()
    }

    private fun drainVolumeSync() {
        scope.launch(Dispatchers.IO) {
            var more: Boolean
            try {
                // The loop takes the latest target until none is left, so quick changes collapse
                // into few engine calls.
                while (true) {
                    val target: Float
                    synchronized(VOLUME_SYNC_LOCK) {
                        target = pendingVolumeTarget
                        pendingVolumeTarget = Float.NaN
                    }
                    if (target.isNaN()) break
                    engine.setVolume(target)
                    // After each set the hardware-volume flag is refreshed, since it can change
                    // with the target.
                    val usbVol = engine.getUsbVolumeHardware()
                    if (_state.value.usbVolumeHardware != usbVol) {
                        _state.update { it.copy(usbVolumeHardware = usbVol) }
                    }
                }
            } finally {
                synchronized(VOLUME_SYNC_LOCK) {
                    // The in-flight flag is cleared under the lock only when nothing is pending,
                    // so a target queued after the loop's last read is not lost.
                    more = !pendingVolumeTarget.isNaN()
                    if (!more) volumeSyncInFlight = false
                }
                // A target queued meanwhile needs a fresh worker.
                if (more) drainVolumeSync()
            }
        }
    }

    fun startPositionTicker() {
        val myEpoch: Int
        val stale: List<Job>
        synchronized(TICKER_LOCK) {
            // Bumping the epoch under the lock invalidates any tick starter still running, and the
            // old jobs are cancelled at once.
            tickerEpoch++
            myEpoch = tickerEpoch
            stale = listOfNotNull(positionJob, vizJob)
            positionJob = null
            vizJob = null
            stale.forEach { it.cancel() }
        }
        // Новый сеанс воспроизведения получает одну свежую проверку провода.
        lastWireCheckMs = 0L
        // A new playback session re-arms the wire check, so its baseline is captured on this
        // route.
        rearmWireVerification()
        // Сразу применяем текущий сигнальный путь, не дожидаясь первого тика позиции.
        refreshSignalPath()
        // The ticker loops while isPlaying is true and ends by itself once a pause or stop clears
        // it.
        val newPositionJob = scope.launch {
            while (_state.value.isPlaying) {
                syncUsbKeepAlive()
                val current = _state.value
                if (current.isCasting) {
                    // При трансляции позицию опрашиваем у устройства раз в секунду.
                    updateCastingPosition()
                    // While casting, the device is polled about once a second instead of the 200
                    // ms local tick.
                    delay(1000)
                } else {
                    val track = current.currentTrack
                    // Tracks without a known duration skip position, boundary and preload
                    // handling, but still sync volume and check the wire.
                    if (current.durationMs > 0) {
                        val rawPos = engine.getPositionMs()
                        val newPos = if (track?.isCueTrack == true)
                            (rawPos - track.cueOffsetMs).coerceAtLeast(0L) else rawPos

                        // ── Страховочный авто-advance на границе трека ──────────
                        // Только для CUE и DSD и не раньше 3 с после gapless-перехода.
                        val hitDuration = track != null && track.durationMs > 0 &&
                            newPos >= track.durationMs &&
                            (track.isCueTrack || track.format == AudioFormat.DSD) &&
                            System.currentTimeMillis() - lastGaplessTransitionAtMs > 3_000
                        // At a boundary the ticker either hands over within the same CUE file and
                        // keeps looping, or calls next() or handleQueueEnd and exits.
                        if (hitDuration && track != null) {
                            // Переход уже идёт — тикер завершается.
                            if (isSourceOpening) {
                                // A load is already running, so this ticker just ends.
                                Log.d(
                                    "EnginePlayer",
                                    "track boundary, transition in flight (srcOpen=$isSourceOpening), skip",
                                )
                                break
                            }
                            Log.d(
                                "EnginePlayer",
                                "track boundary reached at ${newPos}ms >= ${track.durationMs}ms, advancing",
                            )
                            val nextIdx = nextIndex(true)
                            val nextTrack = queue.getOrNull(nextIdx)
                            // Насколько движок уже ушёл внутрь следующего сегмента того же файла.
                            val advanceAfter =
                                if (track?.isCueTrack == true) nextTrack?.cueOffsetMs ?: 0L else 0L
                            // Example: a next segment at 240 000 ms with a raw position of 240 300
                            // ms gives rawAdvance 300, within 0..750, so the hand-off is seamless.
                            val rawAdvance = rawPos - advanceAfter
                            // Тот же файл CUE и опережение не больше 750 мс: переходим
                            // к следующему сегменту без перезапуска движка.
                            val isSeamless = track?.isCueTrack == true
                                && nextTrack != null
                                && _state.value.repeatMode != RepeatMode.ONE
                                && isCueSameFileTransition(nextTrack)
                                && rawAdvance in 0..750L
                            // A seamless hand-off needs a known next duration; it waits one tick
                            // and keeps the loop running.
                            if (isSeamless && nextTrack!!.durationMs > 0) {
                                advanceCueSameFile(nextIdx, nextTrack, rawPos)
                                delay(200)
                                continue
                            }

                            if (nextIdx != -1) next() else handleQueueEnd()
                            break
                        }
                        // For CUE the remaining time uses the playhead; otherwise it uses the
                        // engine's decoded-frames time.
                        val windowDebt = if (track?.isCueTrack == true)
                            current.durationMs - newPos
                            else
                            current.durationMs - engine.getDecodedFramesMs()
                        // Заранее готовим следующий декодер для gapless, когда до конца
                        // осталось меньше окна предзагрузки.
                        val maxArmWindowMs = maxOf(12_000L, gaplessPreloadMs * 3 + 3_000)
                        // Example: with gaplessPreloadMs at 2000 the window is max(12000, 9000) =
                        // 12000 ms, and at 5000 it is 18000 ms.
                        val nextIdx = nextIndex(true)
                        val nextT = queue.getOrNull(nextIdx)
                        val sameFileNext = track?.isCueTrack == true &&
                            nextT?.let { isCueSameFileTransition(it) } == true
                        // Preloading waits for a positive remaining time inside the window, with
                        // nothing armed or opening, no same-file CUE successor, and gapless
                        // allowed.
                        if (windowDebt < maxArmWindowMs && windowDebt > 0 &&
                                gaplessNextIndex < 0 && !gaplessPreloading && !sameFileNext &&
                                isGaplessPreloadAllowed()) {
                            preloadNextGaplessDecoder()
                        }

                        // The compare-and-set loop writes only positionMs onto the latest state,
                        // retrying if another writer changed it meanwhile.
                        val s = _state
                        while (true) {
                            val old = s.value; val updated = old.copy(positionMs = newPos)
                            if (s.compareAndSet(old, updated)) break
                        }
                    }
                    // Периодически синхронизируем громкость с движком.
                    syncVolumeToEngine()
                    // Проверка провода не чаще раза в секунду.
                    val wireNowMs = System.currentTimeMillis()
                    // The wire verdict is checked at most once a second.
                    if (wireNowMs - lastWireCheckMs >= 1000L) {
                        lastWireCheckMs = wireNowMs
                        refreshWireVerdictIfChanged()
                    }
                    delay(200)
                }
            }
        }

        // The viz job runs on Default and clears the data when playback stops.
        val newVizJob = scope.launch(Dispatchers.Default) {
            while (_state.value.isPlaying) {
                val v = engine.getVizSnapshot()
                _vizData.value = v
                // The 130 ms delay gives about 7.7 snapshots a second.
                kotlinx.coroutines.delay(130)  // ~7.7fps
            }
            _vizData.value = FloatArray(0)
        }

        // The jobs are published only if no later start or stop has changed the epoch.
        val published = synchronized(TICKER_LOCK) {
            if (myEpoch == tickerEpoch) { positionJob = newPositionJob; vizJob = newVizJob; true } else false
        }
        if (!published) {
            // Более поздний вызов startPositionTicker() уже сменил эпоху — отменяем
            // свои задачи.
            newPositionJob.cancel()
            newVizJob.cancel()
        }
    }

    /**
     * One tick of casting position polling (called periodically from startPositionTicker).
     */
    private suspend fun updateCastingPosition() {
        val current = _state.value
        // Without a track or a known duration there is nothing to poll.
        val track = current.currentTrack ?: return
        if (current.durationMs <= 0) return

        val dev = castingRepository.connectionState.value
            .let { (it as? CastingConnectionState.Connected)?.device }
        val isGoogleCast = dev is CastingDevice.GoogleCast
        // Для Google Cast без CUE конец трека по опросу позиции не определяется.
        val endedByDevice = isGoogleCast && !track.isCueTrack
        val nowMs = System.currentTimeMillis()
        // В течение 2 с после lastCastingPushMs позицию у устройства не запрашиваем.
        if (nowMs - lastCastingPushMs < 2_000) return

        // A missing or negative device position is ignored for this tick.
        val castPos = castingRepository.getPositionMs() ?: return
        if (castPos < 0) return
        // CUE: устройство сообщает позицию в файле — вычитаем смещение трека.
        val pos = if (track.isCueTrack) (castPos - track.cueOffsetMs).coerceAtLeast(0L) else castPos
        _state.update { it.copy(positionMs = pos) }
        // End by position needs the position at or past the duration, and no advance within the
        // last 4 s.
        if (!endedByDevice && pos >= current.durationMs &&
            nowMs - lastCastingAdvanceMs > 4_000L) {
            android.util.Log.i("EnginePlayer", "casting: track ended on device (pos=$pos >= ${current.durationMs}ms)")
            handleCastingCompletion()
        }
    }

    internal fun handleCastingCompletion() {
        // A load is running, so the completion is dropped.
        if (isSourceOpening) {
            Log.d("EnginePlayer", "handleCastingCompletion: source opening in progress, skip")
            return
        }
        lastCastingAdvanceMs = System.currentTimeMillis()
        // Repeat-one re-pushes the same track to the device. Otherwise playback advances, or stops
        // at the end of the queue, stopping the device for CUE tracks.
        when (_state.value.repeatMode) {
            RepeatMode.ONE -> {
                _state.update { it.copy(isPlaying = true, positionMs = 0L) }
                val track = _state.value.currentTrack
                if (track != null) {
                    scope.launch {
                        val pushed = pushToCastDevice(
                            track,
                            track.title,
                            track.artist,
                            track.album,
                            track.artworkUri,
                        )
                        // A failed re-push turns playing off again.
                        if (!pushed) {
                            _state.update { it.copy(isPlaying = false) }
                        }
                    }
                }
            }
            else -> {
                val next = nextIndex(true)
                if (next != -1) {
                    index = next
                    loadCurrentAndPlay()
                } else {
                    stopPositionTicker()
                    _state.update { it.copy(isPlaying = false, positionMs = it.durationMs) }
                    if (_state.value.currentTrack?.isCueTrack == true) {
                        scope.launch { castingRepository.stop() }
                    }
                }
            }
        }
    }

    internal fun stopPositionTicker() {
        val jobs: List<Job>
        synchronized(TICKER_LOCK) {
            // Bumping the epoch makes a startPositionTicker that is still running discard the jobs
            // it was about to publish.
            tickerEpoch++
            jobs = listOfNotNull(positionJob, vizJob)
            positionJob = null
            vizJob = null
        }
        jobs.forEach { it.cancel() }
        // The viz data and the USB keep-alive are cleared at once rather than left for the jobs to
        // finish.
        _vizData.value = FloatArray(0)
        stopUsbKeepAlive()
    }

    internal fun startPlaybackService() {
        val intent = Intent(appContext, MinevoService::class.java)
        // From API 26 on the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= 26) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }
}
