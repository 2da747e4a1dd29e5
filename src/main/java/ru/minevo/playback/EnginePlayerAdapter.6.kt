package ru.minevo.playback

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioInfo
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.DspState
import ru.minevo.core.model.EqBand
import ru.minevo.core.model.EqMode
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.WirePath
import ru.minevo.core.model.WireReason
import ru.minevo.core.model.WireVerdict
import ru.minevo.core.model.WireVerification
import ru.minevo.core.model.WireVerificationInput
import ru.minevo.core.model.evaluateWireVerification
import ru.minevo.ui.player.PlaybackController

/**
 * Single app-wide adapter that owns one AudioEngine and keeps the DSP settings in _dspState
 * alongside the engine calls, so the state stays what the UI reads back and what gets persisted.
 */
@Singleton
class EnginePlayerAdapter
@Inject
constructor(
    @ApplicationContext private val context: Context,
    private val database: MineVoDatabase,
    private val castController: CastController,
    private val replayGainProvider: ReplayGainProvider,
    private val bufferPreferences: BufferPreferences,
    private val playbackPreferences: PlaybackPreferences,
    private val transitionPreferences: TransitionPreferences,
    private val refillSourceFactory: ru.minevo.playback.source.RefillSourceFactory,
    private val castPlaybackRouter: ru.minevo.playback.cast.CastPlaybackRouter,
) : PlaybackController {

    private val engine =
        AudioEngine(context).apply {
            // Saved tuning, crossfade and transition mode are restored while the engine is built,
            // before any setter on this class can reach it.
            bufferPreferences.restoreOutputTuning(this)
            playbackPreferences.restoreCrossfadeSeconds(this)
            transitionPreferences.restoreTransitionMode(this)
            // Analysis and the headroom guard start enabled.
            setAnalysisEnabled(true)
            setHeadroomGuardEnabled(true)
        }
    private val _state =
        MutableStateFlow(PlaybackState(userVolume = playbackPreferences.restoreUserVolume()))
    override val state: StateFlow<PlaybackState> = _state

    // Null whenever there is no current track or no audio info; see refreshSignalPath.
    private val _signalPath = MutableStateFlow<SignalPathState?>(null)

    private val _dspState = MutableStateFlow(DspState())

    override fun setDspEqEnabled(enabled: Boolean) {
        // Only the off-to-on transition is gated; turning EQ off always goes through.
        if (enabled && !canEnablePipeline()) return
        val s = _dspState.value
        // Enabling EQ also turns on the global DSP pipeline
        val newGlobal = s.globalEnabled || enabled
        // The state is written before pushEqConfig reads it, so the new flags go out with the
        // bands.
        _dspState.value = s.copy(globalEnabled = newGlobal, eqEnabled = enabled)
        if (enabled) {
            pushEqConfig(_dspState.value)
            engine.setDspEqEnabled(true)
            engine.setDspGlobalEnabled(true)
        } else {
            // Turning EQ off leaves the global DSP switch as it was.
            engine.setDspEqEnabled(false)
        }
        persistDspState()
        refreshSignalPath()
    }

    override fun setEqMode(mode: EqMode) {
        // Same mode is a no-op: nothing is pushed or persisted.
        if (_dspState.value.eqMode == mode) return
        // Update state FIRST so pushEqConfig sees the new mode.
        _dspState.update { it.copy(eqMode = mode) }
        pushEqConfig()
        persistDspState()
    }

    override fun applyEqPreset(gains: FloatArray) {
        val s = _dspState.value
        // Gains map to bands by index. Surplus gains are dropped, and missing ones leave bands
        // unchanged: 5 gains on 10 bands keep bands 5–9 as they were.
        val newBands = s.activeBands.mapIndexed { i, band ->
            if (i < gains.size) band.copy(gainDb = gains[i]) else band
        }
        _dspState.value = s.withActiveBands(newBands)
        // If the pipeline may not be enabled, EQ stays off, but the bands below are still sent and
        // persisted.
        if (!_dspState.value.eqEnabled) setDspEqEnabled(true)
        _dspState.value.activeBands.forEachIndexed { i, band ->
            engine.setDspEqBand(i, band.frequency, band.gainDb, band.q, band.type)
        }
        persistDspState()
    }

    override fun setDspEqBand(bandIndex: Int, freq: Float, gainDb: Float, q: Float, type: Int) {
        val s = _dspState.value
        val current = s.activeBands
        // An out-of-range index is ignored, with no state change, engine call or persistence.
        if (bandIndex !in current.indices) return
        val newBands = current.toMutableList()
        // Keeps the band's existing enabled flag.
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
        if (bandIndex !in current.indices) return
        val newBands = current.toMutableList()
        newBands[bandIndex] = newBands[bandIndex].copy(enabled = enabled)
        _dspState.value = s.withActiveBands(newBands)
        engine.setDspEqBandEnabled(bandIndex, enabled)
        persistDspState()
    }

    // Goes straight to the engine; the count is neither stored in _dspState nor persisted.
    override fun setDspEqBandCount(count: Int) = engine.setDspEqBandCount(count)

    override fun setDspMonoMakerEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        // Runs for disabling as well, since only enabling is gated.
        ensurePipelineEnabled()
        _dspState.update { it.copy(monoMakerEnabled = enabled) }
        engine.setDspMonoMakerEnabled(enabled)
        refreshSignalPath()
    }

    override fun setDspMonoMakerCutoff(freq: Float) {
        // Parameter setters are not gated by canEnablePipeline, only the on-switches are.
        ensurePipelineEnabled()
        engine.setDspMonoMakerCutoff(freq)
    }

    override fun setDspLimiterEnabled(enabled: Boolean) {
        // Only the off-to-on transition is gated.
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled()
        _dspState.update { it.copy(limiterEnabled = enabled) }
        engine.setDspLimiterEnabled(enabled)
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

    override fun setSampleRateMode(mode: Int) = engine.setSampleRateMode(mode)

    override fun setFixedSampleRate(rate: Int) = engine.setFixedSampleRate(rate)

    override fun setAnalysisEnabled(enabled: Boolean) = engine.setAnalysisEnabled(enabled)

    override fun setGaplessParams(transitionMode: Int, gapMs: Int) = engine.setGaplessParams(transitionMode, gapMs)

    override fun clearUserMessage() {
        // Skips the update when there is nothing to clear.
        if (_state.value.userMessage != null) {
            _state.update { it.copy(userMessage = null) }
        }
    }

    private fun refreshSignalPath() {
        val s = _state.value
        val info = s.audioInfo
        val track = s.currentTrack
        if (track == null || info == null) {
            _signalPath.value = null
            return
        }
        val dec = engine.decoded
        val wire = evaluateWireNow(s, info, dec)
        // Remembered so refreshWireVerdictIfChanged can skip rebuilding an unchanged path.
        wireLast = wire
        _signalPath.value = buildSignalPath(s, info, track, dec, wire)
    }

    /** Resets the wire-verification baseline so the next evaluation captures a fresh one,
     *  and clears the warm-up gate, the sticky flags and the last verdict. */
    internal fun rearmWireVerification() {
        // Sentinel -1 = "baseline not yet captured"; the next evaluation captures it.
        wireBaselineRendered = -1L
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
        val st = _dspState.value
        // With the global switch off this is false even if individual stages are flagged on.
        return st.globalEnabled && (st.preampEnabled || st.balanceEnabled || st.crossfeedEnabled ||
            st.eqEnabled || st.monoMakerEnabled || st.limiterEnabled ||
            st.widenerEnabled || st.replayGainEnabled)
    }

    /** True when a DSD track's output rate matches the DoP rate (dsdRate × 44100 / 16)
     *  or the native DSD rate (dsdRate × 44100). */
    private fun isDsdBitPerfectPath(info: AudioInfo): Boolean {
        if (info.dsdRate <= 0) return false
        // DSD64 (dsdRate 64) gives DoP 64 × 44100 / 16 = 176400 and native 2822400.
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
        val srcActive = info.sampleRate != actualOutputStreamRate
        // A DSD stream at a DoP or native rate to a USB DAC is not treated as resampling, even
        // when the rates compare unequal.
        return srcActive && !(isDsdBitPerfectPath(info) && isUsbDacOut)
    }

    /** Classify the current output route for the wire-metric path guard. */
    private fun wirePathOf(
        info: AudioInfo,
        isUsbDacOut: Boolean,
    ): WirePath {
        if (!isUsbDacOut) return WirePath.OTHER
        if (info.dsdRate <= 0) return WirePath.USB_PCM
        val dop = info.dsdRate * 44100 / 16
        val nat = info.dsdRate * 44100
        // A DSD track whose rate matches neither DoP nor native falls to OTHER.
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
        // This returns before any baseline work, so a baseline captured earlier stays in place
        // while the output is not a USB DAC.
        if (state.currentTrack == null || state.isCasting || !isUsbDacOut) {
            return WireVerification(WireVerdict.NOT_APPLICABLE, WireReason.NOT_USB_RAW, path)
        }
        val rendered = dec.longAt(6)
        // Any change in path, rates or slots 10 and 11 makes a new signature, which recaptures the
        // baseline and restarts warm-up.
        val signature = "$path|${info.sampleRate}|${dec.longAt(10)}|${dec.longAt(11)}|${info.dsdRate}"
        // A freshly constructed adapter has a null signature, so its first evaluation captures the
        // baseline the same way a re-arm does.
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
        // If the rendered counter goes backwards, the baseline is rebased so the delta cannot go
        // negative and hold warm-up back forever.
        if (rendered < wireBaselineRendered) {
            wireBaselineRendered = rendered
        }
        // Slot 18 is preferred; zero or negative falls back to the reported output rate.
        val actualRate = dec.longAt(18).takeIf { it > 0L }?.toInt() ?: info.outputSampleRate
        // Warm-up lasts half a second of frames at the actual output rate.
        val warmupFrames = (actualRate / 2).coerceAtLeast(1)
        if (!wireWarmupDone && rendered - wireBaselineRendered >= warmupFrames) {
            wireWarmupDone = true
        }
        // A null or empty feeder stats list counts as a dead route.
        val routeAlive = !engine.usbFeederStats.isNullOrEmpty()
        // Rebuilds, underruns and gaps count only as deltas since the baseline, so events from
        // before the capture never fail the verdict. A rate mismatch is either sticky or live.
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
        val info = s.audioInfo ?: return
        if (s.currentTrack == null) return
        val wire = evaluateWireNow(s, info, engine.decoded)
        // wireLast is updated inside refreshSignalPath, so equal verdicts cause no signal-path
        // rebuild.
        if (wire != wireLast) {
            refreshSignalPath()
        }
    }

    // Slots past the end read as 0, so a short counter array yields zero counters, not an
    // exception.
    private fun LongArray.longAt(index: Int): Long = if (size > index) this[index] else 0L

    // ---------- Wire verification state ----------
    private var wireBaselineSignature: String? = null

    @Volatile
    private var wireBaselineRendered = 0L

    @Volatile
    private var wireBaselineUnderrun = 0L

    @Volatile
    private var wireBaselineGaps = 0L

    @Volatile
    private var wireBaselineRebuilds = 0L
    // Reset whenever a baseline is captured or verification is re-armed.
    private var wireWarmupDone = false
    private var wireLast: WireVerification? = null
    private var wireStickyRateMismatch = false
    private var wireStickyAdapterFallback = false

}
