/*
 * Defines the contract between the player UI and the playback engine: four StateFlows carry state
 * out to observers, and the methods carry commands in. Transport, queue, sleep-timer and radio
 * commands must be implemented. Every DSP, sample-rate, gapless, volume and app-level setter has
 * an empty default body, so an implementation ignores any of them it does not override. Callers
 * get an instance by injection or through PlaybackControllerEntryPoint.
 */
package ru.minevo.ui.player

import kotlinx.coroutines.flow.StateFlow
import ru.minevo.core.model.DspState
import ru.minevo.core.model.EqMode
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RadioStation
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.Track

interface PlaybackController {
    /**
     * A StateFlow always holds a value, so a new collector receives the current PlaybackState at
     * once rather than waiting for the next change.
     */
    val state: StateFlow<PlaybackState>
    /**
     * StateFlow skips a value that equals the current one, and FloatArray equality is by
     * reference, so the emitter must publish a fresh array rather than change the old one in place
     * for collectors to see the update.
     */
    val vizData: StateFlow<FloatArray>
    val dspState: StateFlow<DspState>
    val signalPath: StateFlow<SignalPathState>
    fun playPause()
    fun next()
    fun previous()
    fun seekTo(positionMs: Long)
    fun cycleRepeatMode()
    fun toggleShuffle()
    fun playFromList(tracks: List<Track>, index: Int, continueToNextFolder: Boolean = false)
    fun replaceQueue(tracks: List<Track>, keepIndex: Int)
    fun playQueueIndex(index: Int)
    fun removeFromQueue(index: Int)
    fun startSleepTimer(minutes: Int, action: SleepTimerAction)
    fun cancelSleepTimer()
    fun playRadioStation(station: RadioStation)
    fun setDspGlobalEnabled(enabled: Boolean) {}
    fun setDspPreampGainDb(db: Float) {}
    fun setDspPreampEnabled(enabled: Boolean) {}
    fun setDspBalanceLeft(v: Float) {}
    fun setDspBalanceRight(v: Float) {}
    fun setDspBalanceEnabled(enabled: Boolean) {}
    fun setDspCrossfeedEnabled(enabled: Boolean) {}
    fun setDspCrossfeedCutoff(freq: Float) {}
    fun setDspCrossfeedLevelDb(db: Float) {}
    fun setDspEqEnabled(enabled: Boolean) {}
    fun setEqMode(mode: EqMode) {}
    fun applyEqPreset(gains: FloatArray) {}
    fun setDspEqBand(bandIndex: Int, freq: Float, gainDb: Float, q: Float, type: Int) {}
    fun setDspEqBandEnabled(bandIndex: Int, enabled: Boolean) {}
    fun setDspEqBandCount(count: Int) {}
    fun setDspMonoMakerEnabled(enabled: Boolean) {}
    fun setDspMonoMakerCutoff(freq: Float) {}
    fun setDspLimiterEnabled(enabled: Boolean) {}
    fun setDspLimiterThreshold(db: Float) {}
    fun setDspLimiterRelease(ms: Float) {}
    fun setDspWidenerEnabled(enabled: Boolean) {}
    fun setDspWidenerWidth(w: Float) {}
    fun setDspWidenerCutoff(freq: Float) {}
    fun setDspReplayGainEnabled(enabled: Boolean) {}
    fun setDspReplayGainTrackGain(db: Float) {}
    fun setDspReplayGainAlbumGain(db: Float) {}
    fun setDspReplayGainPeak(db: Float) {}
    fun setDspReplayGainAlbumMode(album: Boolean) {}
    fun setSampleRateMode(mode: Int) {}
    fun setFixedSampleRate(rate: Int) {}
    fun setAnalysisEnabled(enabled: Boolean) {}
    fun setGaplessParams(transitionMode: Int, gapMs: Int) {}
    fun setPlayerVolume(volume: Float) {}
    fun clearUserMessage() {}
    fun exitApp() {}
}
