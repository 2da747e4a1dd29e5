package ru.minevo.playback

import android.content.Context
import android.media.AudioManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.audioengine.OutputBackend
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RadioStation
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.PlaybackSessionRepository
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    private val audioSettings: AudioSettingsRepository,
    private val playbackSession: PlaybackSessionRepository,
    @ApplicationContext private val context: Context,
) : PlaybackController {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var queue: List<Track> = emptyList()
    private var originalQueue: List<Track> = emptyList()
    private var index = 0

    private var isRestoringSession = false

    private var folderChainActive = false
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile private var pendingVolumeTarget: Float = Float.NaN
    @Volatile private var volumeSyncInFlight: Boolean = false

    private suspend fun restoreSavedSession() {
        val session = playbackSession.load() ?: return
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
                queueIndex = index,
            )
        }
        if (isRadio(track)) {
            isRestoringSession = false
        } else {
            loadCurrentAndPlay(session.positionMs.coerceAtLeast(0L), autoPlay = false)
        }
    }

    private fun resumeRadioFromTrack(track: Track) {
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
        val v = Math.rint((volume.coerceIn(0f, 1f) * 1000).toDouble()).toFloat() / 1000f
        playerVolume = v
        lastSyncedVolume = -1f // форс-синк
        syncVolumeToEngine()
        _state.update { it.copy(playerVolume = v) }
        scope.launch(Dispatchers.IO) {
            audioSettings.setPlayerVolume(v)
        }
    }

    private companion object {
        private val VOLUME_SYNC_LOCK = Any()
    }

    @Volatile private var playerVolume: Float = 1f
    @Volatile private var lastSyncedVolume: Float = 1f

    private fun syncVolumeToEngine(scale: Float = 1f) {
        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val targetVol: Float =
            if (_state.value.audioOutputType == AudioOutputType.USB_DAC ||
                engine.outputBackend == ru.minevo.audioengine.OutputBackend.DAP_NATIVE
            ) {
                playerVolume.coerceIn(0.01f, 1f) * scale
            } else {
                if (maxVol > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * scale / maxVol else 0f
            }
        if (abs(targetVol - lastSyncedVolume) < 0.001f) return
        lastSyncedVolume = targetVol
        val shouldStartWorker: Boolean
        synchronized(VOLUME_SYNC_LOCK) {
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
                while (true) {
                    val target: Float
                    synchronized(VOLUME_SYNC_LOCK) {
                        target = pendingVolumeTarget
                        pendingVolumeTarget = Float.NaN
                    }
                    if (target.isNaN()) break
                    engine.setVolume(target)
                    val usbVol = engine.usbVolumeHardware
                    if (_state.value.usbVolumeHardware != usbVol) {
                        _state.update { it.copy(usbVolumeHardware = usbVol) }
                    }
                }
            } finally {
                synchronized(VOLUME_SYNC_LOCK) {
                    more = !pendingVolumeTarget.isNaN()
                    if (!more) volumeSyncInFlight = false
                }
                // A target queued meanwhile needs a fresh worker.
                if (more) drainVolumeSync()
            }
        }
    }

}
