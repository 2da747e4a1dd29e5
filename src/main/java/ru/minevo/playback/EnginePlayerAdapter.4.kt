package ru.minevo.playback

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.Track
import ru.minevo.core.repository.CastingRepository
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter(
    private val engine: AudioEngine,
    private val trackProcessor: AudioTrackProcessor,
    private val castingRepository: CastingRepository,
    private val scope: CoroutineScope,
) : PlaybackController {

    private val _state = MutableStateFlow(
        PlaybackState(
            currentTrack = null,
            isPlaying = false,
            positionMs = 0,
            durationMs = 0,
            playingTime = null,
            isLive = false,
        )
    )
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    @Volatile private var pendingPlayRequest = false

    private var queue: List<Track> = emptyList()
    private var index: Int = 0

    /**
     * Monotonic counter stamped onto each seek transition to detect superseded seeks.
     * If a newer seek has been issued, earlier seek continuations must not proceed.
     */
    private var seekSeq: Int = 0

    /**
     * Pending remote seek job, cancelled when a newer seek is issued.
     */
    private var seekJob: Job? = null

    /**
     * Set while a source is being opened. If playPause() fires while this is true, the
     * request is deferred via [pendingPlayRequest].
     */
    @Volatile
    private var isSourceOpening = false

    private var radioJob: Job? = null

    @Volatile
    private var keepAliveEnabled = false

    @Volatile
    private var pausedByFocusLoss = false

    /** Outcome of preparing the output backend before playback resumes. */
    private enum class BackendSetup {
        USB_READY,
        SYSTEM_OK,
        DAC_UNAVAILABLE,
    }

    // ---------------------------------------------------------------------------------
    // PlaybackController interface
    // ---------------------------------------------------------------------------------

    override fun playPause() {
        pausedByFocusLoss = false

        // ── Chromecast casting mode ──
        if (_state.value.isCasting) {
            // isPlaying is read when the coroutine runs, not when playPause() was called.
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

        // The UI shows paused and the ticker stops before the queued pause transition runs.
        if (_state.value.isPlaying) {
            stopPositionTicker()
            _state.update { it.copy(isPlaying = false) }

            transition("user_pause") {
                pause()

                // Deferred cleanup on IO.
                scope.launch(Dispatchers.IO) {
                    trackProcessor.performDeferredPauseCleanup()
                }

                // With keep-alive the output and audio focus are kept, which lets a later resume
                // skip resetStream().
                if (!keepAliveEnabled) {
                    releaseOutputSafely("user_pause")
                    abandonAudioFocus()
                }
            }
        } else {
            // Paused: resume radio stream from current track
            val currentTrack = _state.value.currentTrack
            // A radio track without an active radio job restarts its stream instead of resuming
            // the engine.
            if (currentTrack != null &&
                currentTrack.isRadio() &&
                radioJob?.isActive != true
            ) {
                resumeRadioFromTrack(currentTrack)
                return
            }

            // With no current track, playback starts from the first queue entry. An empty queue
            // makes this a no-op.
            if (currentTrack == null) {
                if (queue.isEmpty()) return
                index = 0
                loadCurrentAndPlay()
                return
            }

            if (isSourceOpening) {
                // A file open is in progress: defer this request.
                android.util.Log.w("EnginePlayer", "playPause: deferred during source opening")
                // Volatile because it is written here and read by the code that finishes opening
                // the source.
                pendingPlayRequest = true
                return
            }

            // Lease held across the entire resume.
            transition("user_resume") {
                try {
                    // With keep-alive the output stays open, so a stopped engine can play without a stream reset.
                    val outputKeptAlive = keepAliveEnabled && !engine.isPlaying
                    val setup = configureUsbBackend()
                    when (setup) {
                        // The state stays paused and no focus is requested, so the user sees
                        // playback not start.
                        BackendSetup.DAC_UNAVAILABLE -> return@transition
                        BackendSetup.USB_READY, BackendSetup.SYSTEM_OK -> {
                            requestAudioFocus()
                            if (outputKeptAlive) {
                                play()
                            } else {
                                resetStream()
                                play()
                            }
                        }
                    }
                    startPlaybackService()

                    // isPlaying becomes true only after play() and the service start succeed. Any
                    // exception below resets it to false.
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
        // An empty queue ignores next and previous, so nextIndex() is never called with no tracks.
        if (queue.isEmpty()) return
        index = nextIndex(forward = true)
        loadCurrentAndPlay()
    }

    override fun previous() {
        pausedByFocusLoss = false
        if (queue.isEmpty()) return
        index = nextIndex(forward = false)
        loadCurrentAndPlay()
    }

    override fun seekTo(positionMs: Long) {
        pausedByFocusLoss = false
        // Optimistic UI update — always reflect user intent immediately.
        _state.update { it.copy(positionMs = positionMs) }

        // ── Chromecast: remote seek, cancelling any pending one ──
        if (_state.value.isCasting) {
            seekJob?.cancel()
            seekJob = scope.launch {
                val track = _state.value.currentTrack
                // Positions from the UI are relative to the cue track, so its offset is added,
                // e.g. 30000 with cueOffsetMs 180000 seeks to 210000.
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
                // A failed engine seek is ignored, and the optimistic positionMs set above is not
                // rolled back.
                engine.seek(adjustedMs)
            } catch (_: Exception) {}
        }
    }

}
