package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.Response
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.DspState
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.data.dlna.DlnaRangeReader
import ru.minevo.playback.source.SmbRangeEngineSource
import ru.minevo.playback.source.TrackSource
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    internal val engine: AudioEngine,
    internal val audioSettings: AudioSettingsRepository,
    private val audioDeviceMonitor: AudioDeviceMonitor,
) : PlaybackController {

    internal val scope = CoroutineScope(Dispatchers.Main)

    private var currentSource: TrackSource? = null
    private var radioJob: Job? = null

    private var dlnaRangeReader: DlnaRangeReader? = null

    internal var currentWritePfd: ParcelFileDescriptor? = null
    internal var currentRadioOkHttpResponse: Response? = null
    internal var currentIsoSourceKey: String? = null

    /**
     * Bluetooth audio-routing override.
     *
     * When Bluetooth A2DP is the active output, we:
     *   1) force a fixed sample rate taken from the user's
     *      [BluetoothSampleRateStrategy] preference,
     *   2) optionally bypass DSP globals.
     */
    @Volatile internal var btOverrideActive = false
    /**
     * The Bluetooth rate last passed to setFixedSampleRate. 0 means none has been applied yet.
     */
    private var appliedBtRate = 0
    /**
     * -1 means no gapless preload is staged.
     */
    @Volatile internal var gaplessNextIndex: Int = -1
    @Volatile internal var gaplessForIndex: Int = -1
    /**
     * Mode 2 blocks gapless preload (see isGaplessPreloadAllowed).
     */
    @Volatile internal var gaplessTransitionMode: Int = 0
    // True when the preloaded next source is an in-place ISO reader.
    private var gaplessIsoInPlace: Boolean = false
    internal var gaplessPfd: ParcelFileDescriptor? = null
    /** Staged SMB-range gapless source and its preload handle. */
    internal var gaplessRangeSource: SmbRangeEngineSource? = null
    internal var gaplessRangeHandle: SmbRangeEngineSource.PreloadHandle? = null

    /** True while a track source is being opened on a background thread
     *  (SMB/NFS/SACD/network streaming). */
    @Volatile internal var isSourceOpening: Boolean = false

    /**
     * Snapshot of `dspGlobalEnabled` taken before the BT DSP bypass is applied.
     */
    @Volatile private var preBtDspEnabled: Boolean = false

    /**
     * Set when the BT bypass is active, i.e. `bluetoothBypassDsp` is true and
     * `engine.setDspGlobalEnabled(false)` was called.
     */
    @Volatile private var btDspBypassActive: Boolean = false

    internal val _state = MutableStateFlow(PlaybackState())

    /** Aggregated DSP state stream. */
    internal val _dspState = MutableStateFlow(DspState())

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
        val deviceInfo = audioDeviceMonitor.deviceInfo.value
        val btMax = deviceInfo.btMaxSampleRate
        // Bluetooth output always plays DSD as PCM.
        engine.setDsdMode(ru.minevo.audioengine.DsdMode.PCM)

        // AUTO_MATCH_DEVICE_MAX with unknown caps → leave engine in PCM mode
        // with no rate override.
        if (btMax <= 0 && strategy == BluetoothSampleRateStrategy.AUTO_MATCH_DEVICE_MAX) {
            return
        }

        val rate = resolveBtRate(strategy, btMax)

        // No-op if this rate is already applied.
        if (rate == appliedBtRate) return
        appliedBtRate = rate

        Log.i(TAG, "BT routing — applying rate=$rate (strategy=$strategy, max=$btMax), bypassDsp=$bypassDsp")

        engine.setSampleRateMode(1)
        engine.setFixedSampleRate(rate)

        if (bypassDsp) {
            // Takes the DSP state from just before the engine call that turns DSP off.
            preBtDspEnabled = _dspState.value.globalEnabled
            btDspBypassActive = true
            engine.setDspGlobalEnabled(false)
        }

        // Restart the stream so the new rate takes effect while playing.
        if (_state.value.isPlaying && !isSourceOpening && gaplessNextIndex < 0) {
            Log.i(TAG, "BT routing — rate changed while playing, restarting stream")
            transition("bt_rate") { lease -> restartStreamAtBtRate(lease) }
        }
    }

    /**
     * Maps a strategy to a sample rate. For example, AUTO_MATCH_DEVICE_MAX with btMax = 96000
     * gives 96000, and with btMax <= 0 it gives 48000.
     */
    internal fun resolveBtRate(strategy: BluetoothSampleRateStrategy, btMax: Int): Int =
        when (strategy) {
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
        // Other output types return here and leave btOverrideActive unchanged.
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
        currentRadioOkHttpResponse = null
        radioJob?.cancel()
        radioJob = null
    }

    internal fun closeCurrentSource() {
        // Close write-side PFD
        currentWritePfd?.let { runCatching { it.close() } }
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
        gaplessPfd = null
    }

    /**
     * Drops the staged SMB gapless range source and releases its preload
     * handle on the IO dispatcher.
     */
    private fun closeGaplessRange() {
        // The fields are cleared before the release starts, so a source staged later is never
        // released by this call.
        val h = gaplessRangeHandle
        gaplessRangeHandle = null
        gaplessRangeSource = null
        // Only the captured handle is released, and it is released on IO off the main thread.
        if (h != null) scope.launch(Dispatchers.IO) { releaseRangeHandle(h) }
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
        // Both indices go back to -1 before the engine and handles are released, so no stale index
        // can match afterwards.
        gaplessNextIndex = -1
        gaplessForIndex = -1
        gaplessIsoInPlace = false
        engine.cancelNext()
        closeGaplessPfd()
        closeGaplessRange()
    }

    /**
     * Applies the DSD mode for [track] before its gapless preload; non-DSD
     * tracks use PCM.
     */
    internal suspend fun applyDsdModeForPreload(track: Track) {
        // Only DSD tracks read the user's DSD mode, and every other format is set to PCM.
        val dsdMode = if (track.format == AudioFormat.DSD) {
            audioSettings.dsdMode.first()
        } else {
            DsdMode.PCM
        }
        applyDsdModeToEngine(dsdMode)
    }

}

private const val TAG = "EnginePlayer"
