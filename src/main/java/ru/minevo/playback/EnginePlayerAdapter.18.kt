package ru.minevo.playback

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    val engine: AudioEngine,
    val scope: CoroutineScope,
) : PlaybackController {

    // Result of preparing the output backend before playback starts
    enum class BackendSetup {
        USB_READY,
        SYSTEM_OK,
        DAC_UNAVAILABLE,
    }

    val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    var index = 0

    // Generation counter used to invalidate stale completions
    @Volatile var loadGeneration = 0

    // Queue index of the preloaded gapless track, or a negative value when none is pending
    @Volatile var gaplessNextIndex = -1
    @Volatile var gaplessTransitionMode = 0

    private var folderChainActive = false
    private var folderAppendInFlight = false

    // True while a source is opening
    @Volatile var isSourceOpening = false
        private set
    // Completion deferred during source opening — replayed in finishSourceOpening
    @Volatile private var deferredCompletionDuringOpen = false

    fun finishSourceOpening(currentGen: Int) {
        // An open from an older load must not clear the flag or replay a completion that belongs
        // to the current load.
        if (currentGen != loadGeneration) return
        isSourceOpening = false
        if (deferredCompletionDuringOpen) {
            deferredCompletionDuringOpen = false
            // Replay the deferred completion only when the engine is not playing; if playback did
            // start after the open, the completion is dropped.
            if (!engine.isPlaying()) {
                Log.d("EnginePlayer", "completion after open without playback — advancing")
                // Re-check the generation inside the coroutine, because a new load can bump
                // loadGeneration before it runs, and that would advance the wrong track.
                scope.launch { if (currentGen == loadGeneration) handleCompletion() }
            }
        }
    }

    // ── Completion handling ────────────────────

    fun handleCompletion() {
        if (gaplessNextIndex >= 0) {
            // While the gapless preload is still allowed and the seam didn't fail, this completion is stale.
            val seamFailed = engine.consumeIsoSeamFailure()
            if (isGaplessPreloadAllowed() && !seamFailed) {
                Log.d("EnginePlayer", "handleCompletion: stale (gaplessIdx=$gaplessNextIndex srcOpen=$isSourceOpening)")
                return
            }
            // Preload no longer allowed or seam failed — cancel stale preload
            Log.d("EnginePlayer", "handleCompletion: dropping stale gapless preload (mode=$gaplessTransitionMode repeat=${_state.value.repeatMode} isoSeamFailed=$seamFailed)")
            // After cancelling, fall through and handle this as a normal completion.
            cancelPendingGaplessPreload()
        }
        // If the source is still opening, defer completion until finishSourceOpening
        if (isSourceOpening) {
            deferredCompletionDuringOpen = true
            Log.d("EnginePlayer", "handleCompletion: deferred during source opening")
            return
        }
        stopPositionTicker()
        // Stop radio stream when a track completes
        stopRadio()
        when (_state.value.repeatMode) {
            RepeatMode.ONE -> {
                // Repeat same track
                _state.update { it.copy(isPlaying = true, positionMs = 0L) }
                transition("repeat_one") {
                    when (configureUsbBackend()) {
                        BackendSetup.USB_READY, BackendSetup.SYSTEM_OK -> {
                            requestAudioFocus()
                            // Cue tracks restart at their cue offset; other tracks restart at 0.
                            val seekMs = _state.value.currentTrack?.cueOffsetMs ?: 0L
                            seekToMs(seekMs); play(); startPlaybackService(); startPositionTicker()
                        }
                        // Undo the optimistic isPlaying = true set above.
                        BackendSetup.DAC_UNAVAILABLE -> _state.update { it.copy(isPlaying = false) }
                    }
                }
            }
            else -> {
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
        // The in-flight flag stops a second completion from starting a duplicate folder append;
        // repeat ALL wraps the queue instead.
        if (folderChainActive && _state.value.repeatMode != RepeatMode.ALL && !folderAppendInFlight) {
            // Captured before launching so tryContinueToNextFolder can tell whether a newer load
            // has started meanwhile.
            val gen = loadGeneration
            folderAppendInFlight = true
            scope.launch {
                try {
                    if (!tryContinueToNextFolder(gen)) stopAtQueueEnd()
                } finally {
                    // Cleared in finally so a throwing continuation cannot block every later
                    // folder append.
                    folderAppendInFlight = false
                }
            }
        } else {
            stopAtQueueEnd()
        }
    }

    private fun stopAtQueueEnd() {
        closeCurrentSource()
        // Position is pinned to the duration so the track shows as finished.
        _state.update { it.copy(isPlaying = false, positionMs = it.durationMs) }
        abandonAudioFocus()
    }

}
