/*
 * Builds the Mixer screen state by combining the playback controller's live DSP state, its
 * signal-path report and a local copy of continuous parameter values into one MixerState. On/off
 * toggles go straight to the controller and show up again through dspState. Continuous values such
 * as cutoffs, widths and limiter settings are first written into the local flow and then
 * forwarded, because the state reads them from the local copy rather than from dspState. Each
 * combined emission also rebuilds a localized note explaining why bit-perfect output is not
 * active.
 */
package ru.minevo.ui.mixer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.math.log10
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.WireVerdict
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackController

/**
 * ViewModel for the Mixer screen. Holds live DSP state from [PlaybackController.dspState]
 * and local copies of the DSP parameter values for reactive UI feedback.
 */
@HiltViewModel
class MixerViewModel @Inject constructor(
    private val playback: PlaybackController,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Starts at LocalMixerParams defaults, so until a setter here is called the state shows those
     * defaults for local fields, whatever values the controller actually holds.
     */
    private val local = MutableStateFlow(LocalMixerParams())

    /**
     * combine emits only after all three flows have emitted once, so until then readers see the
     * empty MixerState(). Eagerly starts collecting at construction and keeps collecting until
     * viewModelScope is cancelled, recomputing on any change in any source.
     */
    val state: StateFlow<MixerState> = combine(
        playback.dspState,
        local,
        playback.signalPath,
    ) { dsp, lp, sp ->
        val verdict = sp?.quality?.verdict
        // A null signal path or quality leaves verdict null, which counts as not active;
        // isBitPerfect reflects only the toggle, while bitPerfectActive requires a VERIFIED
        // verdict.
        val bpActive = verdict == WireVerdict.VERIFIED
        MixerState(
            isBitPerfect = dsp.bitPerfect,
            bitPerfectActive = bpActive,
            bitPerfectNote = buildBitPerfectNote(context, dsp.bitPerfect, bpActive, sp),
            globalEnabled = dsp.globalEnabled,
            replayGainEnabled = dsp.replayGainEnabled,
            replayGainAlbumMode = lp.replayGainAlbumMode,
            preampDb = dsp.preampDb,
            preampEnabled = dsp.preampEnabled,
            eqEnabled = dsp.eqEnabled,
            eqBands = dsp.activeBands.size,
            crossfeedEnabled = dsp.crossfeedEnabled,
            crossfeedLevel = lp.crossfeedLevel,
            crossfeedCutoff = lp.crossfeedCutoff,
            widenerEnabled = dsp.widenerEnabled,
            widenerWidth = lp.widenerWidth,
            widenerCutoff = lp.widenerCutoff,
            monoMakerEnabled = dsp.monoMakerEnabled,
            monoMakerCutoff = lp.monoMakerCutoff,
            leftBalance = lp.leftBalance,
            rightBalance = lp.rightBalance,
            balanceEnabled = dsp.balanceEnabled,
            limiterEnabled = dsp.limiterEnabled,
            limiterThreshold = lp.limiterThreshold,
            limiterRelease = lp.limiterRelease,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MixerState())

    // ── Global ────────────────────────────────────────────────────────────────

    fun setGlobalEnabled(enabled: Boolean) = playback.setDspGlobalEnabled(enabled)

    // ── Preamp ────────────────────────────────────────────────────────────────

    fun setPreampDb(db: Float) = playback.setDspPreampGainDb(db)
    fun setPreampEnabled(enabled: Boolean) = playback.setDspPreampEnabled(enabled)

    // ── ReplayGain ────────────────────────────────────────────────────────────

    fun setReplayGainEnabled(enabled: Boolean) = playback.setDspReplayGainEnabled(enabled)

    /**
     * The local write comes first so the UI shows the new mode even before, or without, any change
     * arriving through dspState.
     */
    fun setReplayGainAlbumMode(album: Boolean) {
        local.update { it.copy(replayGainAlbumMode = album) }
        playback.setDspReplayGainAlbumMode(album)
    }

    // ── Equalizer ─────────────────────────────────────────────────────────────

    fun setEqEnabled(enabled: Boolean) = playback.setDspEqEnabled(enabled)

    // ── Crossfeed ─────────────────────────────────────────────────────────────

    fun setCrossfeedEnabled(enabled: Boolean) = playback.setDspCrossfeedEnabled(enabled)

    fun setCrossfeedLevel(level: Float) {
        local.update { it.copy(crossfeedLevel = level) }
        // Zero would make log10 return negative infinity, so any level below 0.001 is raised to
        // 0.001 (-60 dB) first. Otherwise the linear level maps as 20·log10: 1.0 gives 0 dB, 0.5 about -6.02
        // dB, 0.01 gives -40 dB.
        val db = 20f * log10(level.coerceAtLeast(0.001f))
        playback.setDspCrossfeedLevelDb(db)
    }

    /**
     * Unlike the crossfeed level, the cutoff is stored and forwarded unchanged, with no unit
     * conversion or clamping.
     */
    fun setCrossfeedCutoff(freq: Float) {
        local.update { it.copy(crossfeedCutoff = freq) }
        playback.setDspCrossfeedCutoff(freq)
    }

    // ── Stereo Widener ────────────────────────────────────────────────────────

    fun setWidenerEnabled(enabled: Boolean) = playback.setDspWidenerEnabled(enabled)

    /**
     * Width is forwarded as given; this class applies no range limits, so any limit is up to the
     * caller or the controller.
     */
    fun setWidenerWidth(w: Float) {
        local.update { it.copy(widenerWidth = w) }
        playback.setDspWidenerWidth(w)
    }

    fun setWidenerCutoff(freq: Float) {
        local.update { it.copy(widenerCutoff = freq) }
        playback.setDspWidenerCutoff(freq)
    }

    // ── MonoMaker ─────────────────────────────────────────────────────────────

    fun setMonoMakerEnabled(enabled: Boolean) = playback.setDspMonoMakerEnabled(enabled)

    fun setMonoMakerCutoff(freq: Float) {
        local.update { it.copy(monoMakerCutoff = freq) }
        playback.setDspMonoMakerCutoff(freq)
    }

    // ── Balance ───────────────────────────────────────────────────────────────

    fun setBalanceEnabled(enabled: Boolean) = playback.setDspBalanceEnabled(enabled)

    /**
     * Left and right are stored and sent separately; setting one never changes the other.
     */
    fun setLeftBalance(value: Float) {
        local.update { it.copy(leftBalance = value) }
        playback.setDspBalanceLeft(value)
    }

    fun setRightBalance(value: Float) {
        local.update { it.copy(rightBalance = value) }
        playback.setDspBalanceRight(value)
    }

    // ── Limiter ───────────────────────────────────────────────────────────────

    fun setLimiterEnabled(enabled: Boolean) = playback.setDspLimiterEnabled(enabled)

    /**
     * The threshold is passed on as decibels, with no clamping here.
     */
    fun setLimiterThreshold(db: Float) {
        local.update { it.copy(limiterThreshold = db) }
        playback.setDspLimiterThreshold(db)
    }

    /**
     * The release is passed on as milliseconds, with no clamping here.
     */
    fun setLimiterRelease(ms: Float) {
        local.update { it.copy(limiterRelease = ms) }
        playback.setDspLimiterRelease(ms)
    }

    // Explains why bit-perfect output is not in effect while the toggle is on; empty otherwise.
    private fun buildBitPerfectNote(
        ctx: Context,
        toggleOn: Boolean,
        active: Boolean,
        sp: SignalPathState?,
    ): String {
        // With the toggle off, or with the verdict VERIFIED, there is nothing to explain, so the
        // note is empty.
        if (!toggleOn || active) return ""
        // A pending verdict shows the checking message instead of guessing a reason.
        if (sp?.quality?.verdict == WireVerdict.PENDING) {
            return ctx.getString(R.string.mixer_bitperfect_checking)
        }
        // The first matching branch wins. For example, a non-USB_DAC route with sample-rate
        // conversion active reports only the route reason. A null signal path also lands on the
        // route reason, because its null deviceType is not equal to "USB_DAC".
        val reasonRes = when {
            sp?.output?.deviceType != "USB_DAC" -> R.string.mixer_bp_reason_route
            sp?.src?.isActive == true -> R.string.mixer_bp_reason_src
            sp?.quality?.dspActive == true -> R.string.mixer_bp_reason_dsp
            else -> R.string.mixer_bp_reason_unknown
        }
        // The chosen reason string is resolved first and then passed as the format argument of the
        // inactive template.
        return ctx.getString(R.string.mixer_bitperfect_inactive, ctx.getString(reasonRes))
    }
}
