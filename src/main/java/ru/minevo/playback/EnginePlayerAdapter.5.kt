package ru.minevo.playback

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.DspState
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    private val audioSettings: AudioSettingsRepository,
    private val sleepTimer: SleepTimerManager,
) : PlaybackController {

    /**
     * SupervisorJob keeps one failed child, such as a save, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /** Очередь (текущий порядок). При шаффле — перемешанный вариант. */
    private var queue: List<Track> = emptyList()
    /** Оригинальная очередь (при шаффле — для восстановления). */
    private var originalQueue: List<Track> = emptyList()
    private var index = 0

    @Volatile
    private var btDspBypassActive = false

    override fun toggleShuffle() {
        // With nothing queued, only the flag flips; replaceQueue applies it when a queue arrives.
        if (queue.isEmpty() && originalQueue.isEmpty()) {
            _state.update { it.copy(shuffleEnabled = !it.shuffleEnabled) }
            return
        }
        // Capture the unshuffled order once, on the first shuffle, so repeated toggles restore the
        // same order.
        if (originalQueue.isEmpty()) {
            originalQueue = queue.toList()
        }
        val currentShuffle = _state.value.shuffleEnabled
        if (!currentShuffle) {
            // Resolve the position against the original order before queue is replaced.
            val savedOriginalIndex = indexInOriginalQueue()
            val (shuffled, newIndex) = buildShuffledQueue(originalQueue, savedOriginalIndex)
            queue = shuffled
            index = newIndex
            _state.update { it.copy(shuffleEnabled = true, queue = shuffled, queueIndex = newIndex) }
        } else {
            val track = _state.value.currentTrack
            val unshuffled = originalQueue.toList()
            val newIndex = if (track != null) {
                // If the playing track is no longer in the original order, keep the old position
                // clamped. coerceAtLeast(0) stops coerceIn from throwing on an empty list, where
                // lastIndex is -1.
                unshuffled.indexOfFirst { it.matchesTrack(track) }.takeIf { it >= 0 } ?: index.coerceIn(0, unshuffled.lastIndex.coerceAtLeast(0))
            } else {
                index.coerceIn(0, unshuffled.lastIndex.coerceAtLeast(0))
            }
            queue = unshuffled
            index = newIndex
            _state.update {
                // An empty restored order keeps showing the previous track rather than null.
                it.copy(shuffleEnabled = false, queue = unshuffled, queueIndex = newIndex, currentTrack = unshuffled.getOrNull(newIndex) ?: track)
            }
        }
    }

    override fun cycleRepeatMode() {
        val next = _state.value.repeatMode.next()
        _state.update { it.copy(repeatMode = next) }
        // REPEAT_ONE шагает в тот же файл — preload следующего трека неприменим.
        if (next == RepeatMode.ONE) cancelPendingGaplessPreload()
    }

    override fun startSleepTimer(minutes: Int, action: SleepTimerAction) {
        sleepTimer.start(minutes, action)
    }

    override fun cancelSleepTimer() {
        sleepTimer.cancel()
    }

    override fun replaceQueue(tracks: List<Track>, keepIndex: Int) {
        if (tracks.isEmpty()) return
        // An out-of-range keepIndex is clamped: 7 with 3 tracks selects index 2.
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
        val newQueue = tracks.toMutableList()
        newQueue[idx] = mergedCurrent
        // originalQueue always holds the unshuffled order, even when the playing queue is
        // shuffled.
        originalQueue = newQueue
        // A single track has nothing to shuffle.
        if (_state.value.shuffleEnabled && newQueue.size > 1) {
            val (shuffled, newIndex) = buildShuffledQueue(newQueue, idx)
            queue = shuffled
            index = newIndex
        } else {
            queue = newQueue
            index = idx
        }
        _state.update { it.copy(currentTrack = mergedCurrent, queue = queue, queueIndex = index) }
    }

    override fun playQueueIndex(index: Int) {
        if (queue.isEmpty()) return
        val idx = index.coerceIn(0, queue.lastIndex)
        // Choosing the current index still reloads, which restarts the track.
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
        val trackToRemove = queue[idx]
        queue = queue.toMutableList().apply { removeAt(idx) }
        // This removes every entry matching the track from the original order, but only one slot
        // from the playing queue. A duplicated track therefore vanishes entirely after unshuffle.
        originalQueue = originalQueue.toMutableList().apply { removeAll { it.matchesTrack(trackToRemove) } }
        if (idx == this.index) {
            if (queue.isEmpty()) {
                // The queue has emptied: stop output and reset to "no track" with index -1.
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
                        queueIndex = -1,
                    )
                }
            } else {
                // The next track slides into the removed slot. If the last slot was removed, fall
                // back to the new last track: playing 2 of 3 and removing it gives index 1.
                this.index = idx.coerceIn(0, queue.lastIndex)
                loadCurrentAndPlay()
            }
        } else if (idx < this.index) {
            // Removing a track before the current one shifts the current track down by one slot.
            this.index--
            _state.update { it.copy(queue = queue, queueIndex = this.index) }
        } else {
            _state.update { it.copy(queue = queue) }
        }
        scheduleSaveSession()
    }

    // ── DSP pipeline ───────────────────────────────────────────────────────

    /** Latest DSP UI state. */
    private val _dspState = MutableStateFlow(DspState())
    private var dspPersistJob: kotlinx.coroutines.Job? = null

    /**
     * Bit-perfect mode or an active Bluetooth DSP bypass blocks enabling; disabling is always
     * allowed.
     */
    private fun canEnablePipeline(): Boolean = !_dspState.value.bitPerfect && !btDspBypassActive

    /**
     * Touching any DSP control switches the global pipeline on, unless that is blocked.
     */
    private fun ensurePipelineEnabled() {
        if (_dspState.value.globalEnabled) return
        if (!canEnablePipeline()) return
        _dspState.update { it.copy(globalEnabled = true) }
        engine.setDspGlobalEnabled(true)
        refreshSignalPath()
    }

    private fun persistDspState() {
        // Debounce: each change cancels the pending save, so only the state 300 ms after the last
        // change is written.
        dspPersistJob?.cancel()
        dspPersistJob = scope.launch {
            kotlinx.coroutines.delay(300)  // debounce rapid slider drags
            audioSettings.saveDspState(_dspState.value)
        }
    }

    /** Applies the persisted snapshot to the engine; the pipeline stays off in bit-perfect mode. */
    private suspend fun restoreDspState(saved: DspState) {
        // The current bit-perfect setting overrides the snapshot, so a saved "enabled" pipeline
        // stays off.
        val bitPerfect = audioSettings.bitPerfectEnabled.first()
        val safe = saved.copy(
            globalEnabled = saved.globalEnabled && !bitPerfect,
            bitPerfect = bitPerfect,
        )
        _dspState.value = safe
        pushEqConfig(safe)
        engine.setDspEqEnabled(safe.eqEnabled)
        engine.setDspPreampGainDb(safe.preampDb)
        engine.setDspPreampEnabled(safe.preampEnabled)
        engine.setDspGlobalEnabled(safe.globalEnabled)
        refreshSignalPath()
    }

    /** Pushes a complete snapshot of [DspState.activeBands] to the native EQ. */
    private fun pushEqConfig(state: DspState = _dspState.value) {
        val bands = state.activeBands
        // The native EQ has 15 slots. Slots beyond the list are disabled so bands from a longer
        // earlier preset do not linger. Bands past 15 are ignored.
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
        if (enabled && !canEnablePipeline()) return
        _dspState.update { it.copy(globalEnabled = enabled) }
        engine.setDspGlobalEnabled(enabled)
        persistDspState()
        refreshSignalPath()
    }

    override fun setDspPreampGainDb(db: Float) {
        ensurePipelineEnabled()
        _dspState.update { it.copy(preampDb = db) }
        // Gain is stored and sent even when the pipeline cannot be enabled; it takes effect once
        // enabling is allowed.
        engine.setDspPreampGainDb(db); persistDspState()
    }

    override fun setDspPreampEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled()
        _dspState.update { it.copy(preampEnabled = enabled) }
        engine.setDspPreampEnabled(enabled); persistDspState(); refreshSignalPath()
    }

    override fun setDspBalanceLeft(v: Float) { ensurePipelineEnabled(); engine.setDspBalanceLeft(v) }
    override fun setDspBalanceRight(v: Float) { ensurePipelineEnabled(); engine.setDspBalanceRight(v) }
    override fun setDspBalanceEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled(); _dspState.update { it.copy(balanceEnabled = enabled) }
        engine.setDspBalanceEnabled(enabled); refreshSignalPath()
    }

    override fun setDspCrossfeedEnabled(enabled: Boolean) {
        if (enabled && !canEnablePipeline()) return
        ensurePipelineEnabled(); _dspState.update { it.copy(crossfeedEnabled = enabled) }
        engine.setDspCrossfeedEnabled(enabled); refreshSignalPath()
    }
    override fun setDspCrossfeedCutoff(freq: Float) { ensurePipelineEnabled(); engine.setDspCrossfeedCutoff(freq) }
    override fun setDspCrossfeedLevelDb(db: Float) { ensurePipelineEnabled(); engine.setDspCrossfeedLevelDb(db) }
}
