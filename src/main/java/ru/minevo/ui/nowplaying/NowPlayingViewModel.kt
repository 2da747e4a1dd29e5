/*
 * Presents the now-playing screen's playback state, current audio format, visualizer data, signal
 * path and two stored display settings as StateFlows, and forwards user actions to the playback
 * controller. The flows built here are shared in the view model's scope and stay active for five
 * seconds after the last collector leaves, so short gaps such as a configuration change do not
 * restart them.
 */
package ru.minevo.ui.nowplaying

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.minevo.core.model.AudioQuality
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.ui.player.PlaybackController

@HiltViewModel
class NowPlayingViewModel @Inject constructor(
    private val playback: PlaybackController,
    private val audioSettings: AudioSettingsRepository
) : ViewModel() {

    /**
     * Collectors see an empty PlaybackState() until the controller emits.
     */
    val state: StateFlow<PlaybackState> = playback.state
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PlaybackState())

    /** AudioQuality of the current track; re-emitted only when the track or its audio info changes, null if either is missing. */
    val currentAudioFormat: StateFlow<AudioQuality?> = playback.state
        .distinctUntilChanged { a, b ->
            a.currentTrack == b.currentTrack && a.audioInfo == b.audioInfo
        }
        .map { s ->
            val t = s.currentTrack ?: return@map null
            val info = s.audioInfo ?: return@map null
            AudioQuality(t.format, info)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The controller's flow is exposed as is, so these values and their sharing come straight from
     * it.
     */
    val vizData: StateFlow<FloatArray> = playback.vizData

    /**
     * Defaults to true until the repository emits.
     */
    val visualizerEnabled: StateFlow<Boolean> = audioSettings.visualizerEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    val signalPath: StateFlow<SignalPathState> = playback.signalPath

    val vinylShowFullCover: StateFlow<Boolean> = audioSettings.vinylShowFullCover
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    fun toggleVinylShowFullCover() {
        // Writes the negation of the value cached in vinylShowFullCover; before the first emission
        // that value is the default true, so the write is false.
        viewModelScope.launch { audioSettings.setVinylShowFullCover(!vinylShowFullCover.value) }
    }

    /**
     * These calls go straight to the controller on the caller's thread, without launching in
     * viewModelScope.
     */
    fun playPause() = playback.playPause()
    fun next() = playback.next()
    fun previous() = playback.previous()
    fun seekTo(ms: Long) = playback.seekTo(ms)
    fun setPlayerVolume(volume: Float) = playback.setPlayerVolume(volume)
    fun toggleShuffle() = playback.toggleShuffle()
    fun cycleRepeatMode() = playback.cycleRepeatMode()
    fun startSleepTimer(minutes: Int, action: SleepTimerAction) = playback.startSleepTimer(minutes, action)
    fun cancelSleepTimer() = playback.cancelSleepTimer()
    fun setAnalysisEnabled(enabled: Boolean) = playback.setAnalysisEnabled(enabled)
}
