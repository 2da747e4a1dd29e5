/*
 * Exposes the Home screen's state and actions by turning playback, audio-settings and music-source
 * flows into StateFlows bound to viewModelScope. Each flow keeps its upstream alive for five
 * seconds after the last collector leaves and holds a default value until the first emission.
 * queueState filters playback updates down to queue-relevant changes before building QueueUiState.
 * Most actions delegate straight to PlaybackController, while settings and last-source writes run
 * as coroutines.
 */
package ru.minevo.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.ui.player.PlaybackController

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val playback: PlaybackController,
    private val sourceRepository: MusicSourceRepository,
    private val audioSettings: AudioSettingsRepository
) : ViewModel() {

    /**
     * Starts as true until the repository emits, so the UI shows bit-perfect as on during that
     * gap.
     */
    val isBitPerfect: StateFlow<Boolean> = audioSettings.bitPerfectEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    // Поток состояния очереди для страницы Home
    val queueState: StateFlow<QueueUiState> = playback.state
        .distinctUntilChanged { a, b ->
            a.queue == b.queue && a.currentIndex == b.currentIndex &&
            a.isPlaying == b.isPlaying && a.shuffleEnabled == b.shuffleEnabled &&
            a.repeatMode == b.repeatMode
        }
        .map { pb ->
            QueueUiState(
                tracks = pb.queue,
                currentIndex = pb.currentIndex,
                isPlaying = pb.isPlaying,
                shuffleEnabled = pb.shuffleEnabled,
                repeatMode = pb.repeatMode,
                totalDurationMs = pb.queue.sumOf { it.durationMs }
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), QueueUiState())

    // Последний выбранный источник
    val lastSource: StateFlow<MusicSourceConfig?> = combine(
        sourceRepository.sources,
        sourceRepository.lastSourceId
    ) { sources, lastId ->
        if (lastId != null) sources.find { it.id == lastId } else null
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun toggleBitPerfect() {
        viewModelScope.launch {
            // Reads the cached flow value rather than the repository, so a toggle before the first
            // emission writes false from the initial true.
            val newVal = !isBitPerfect.value
            audioSettings.setBitPerfectEnabled(newVal)
            // Turning bit-perfect on also resets the sample rate mode to "auto"; turning it off
            // leaves the mode unchanged.
            if (newVal) {
                audioSettings.setSampleRateMode("auto")
            }
        }
    }

    /**
     * Uses the latest queue snapshot held by queueState and passes the whole list, so an index
     * outside it, such as -1, is ignored.
     */
    fun playTrack(index: Int) {
        val tracks = queueState.value.tracks
        if (index in tracks.indices) {
            playback.playFromList(tracks, index)
        }
    }

    /**
     * These forward directly with no index or state checks made here.
     */
    fun toggleShuffle() = playback.toggleShuffle()
    fun cycleRepeatMode() = playback.cycleRepeatMode()
    fun next() = playback.next()
    fun previous() = playback.previous()
    fun playPause() = playback.playPause()
    fun removeFromQueue(index: Int) = playback.removeFromQueue(index)
    fun playQueueIndex(index: Int) = playback.playQueueIndex(index)

    fun markLastUsed(id: String) {
        // The write is asynchronous; lastSource updates only once the repository's lastSourceId
        // flow emits the new id.
        viewModelScope.launch { sourceRepository.setLastSource(id) }
    }

    fun exitApp() = playback.exitApp()
}
