package ru.minevo.playback

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.Track
import ru.minevo.core.repository.CastingRepository
import ru.minevo.ui.player.PlaybackController
import ru.minevo.usb.UsbDescriptorDump

@Singleton
class EnginePlayerAdapter @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val castingRepository: CastingRepository,
) : PlaybackController {

    @Volatile internal var isSourceOpening = false
    @Volatile internal var lastCastingAdvanceMs = 0L

    @Volatile private var positionJob: Job? = null
    private var tickerEpoch = 0
    @Volatile private var vizJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    // Visualizer data, kept apart from PlaybackState.
    private val _vizData = MutableStateFlow<FloatArray?>(null)
    override val vizData: StateFlow<FloatArray?> = _vizData.asStateFlow()

    private var index: Int = 0

    internal fun handleCastingCompletion() {
        if (isSourceOpening) {
            Log.d("EnginePlayer", "handleCastingCompletion: source opening in progress, skip")
            return
        }
        lastCastingAdvanceMs = System.currentTimeMillis()
        when (_state.value.repeatMode) {
            RepeatMode.ONE -> {
                _state.update { it.copy(isPlaying = true, positionMs = 0L) }
                val track = _state.value.currentTrack
                if (track != null) {
                    scope.launch {
                        val pushed = pushToCastDevice(
                            track,
                            track.title,
                            track.artist,
                            track.album,
                            track.artworkUri,
                        )
                        if (!pushed) {
                            _state.update { it.copy(isPlaying = false) }
                        }
                    }
                }
            }
            else -> {
                val next = nextIndex(true)
                if (next != -1) {
                    index = next
                    loadCurrentAndPlay()
                } else {
                    stopPositionTicker()
                    _state.update { it.copy(isPlaying = false, positionMs = it.durationMs) }
                    if (_state.value.currentTrack?.isCueTrack == true) {
                        scope.launch { castingRepository.stop() }
                    }
                }
            }
        }
    }

    internal fun stopPositionTicker() {
        val jobs: List<Job>
        synchronized(TICKER_LOCK) {
            tickerEpoch++
            jobs = listOfNotNull(positionJob, vizJob)
            positionJob = null
            vizJob = null
        }
        jobs.forEach { it.cancel() }
        _vizData.value = null
        stopUsbKeepAlive()
    }

    internal fun startPlaybackService() {
        val intent = Intent(appContext, MinevoService::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }

    private enum class BackendSetup {
        USB_READY,
        SYSTEM_OK,
        DAC_UNAVAILABLE,
    }

    companion object {
        private val TICKER_LOCK = Any()
        private val STREAM_TITLE_RE = Regex("StreamTitle='(.*?)';")

        // Copies the audio bytes to the output and reads the ICY metadata block that
        // follows every metaInt bytes, reporting a non-blank StreamTitle.
        @Throws(IOException::class)
        internal fun streamWithIcy(
            input: InputStream,
            output: OutputStream,
            metaInt: Int,
            isActive: () -> Boolean,
            onTitle: (String) -> Unit,
        ) {
            val buffer = ByteArray(8192)
            var remaining = metaInt
            while (isActive()) {
                val toRead = minOf(buffer.size, remaining)
                val read = input.read(buffer, 0, toRead)
                if (read <= 0) break
                output.write(buffer, 0, read)
                remaining -= read
                if (remaining != 0) continue
                val lengthByte = input.read()
                if (lengthByte < 0) break
                if (lengthByte > 0) {
                    val metaLength = lengthByte * 16
                    val metaBytes = ByteArray(metaLength)
                    var offset = 0
                    while (offset < metaLength) {
                        val r = input.read(metaBytes, offset, metaLength - offset)
                        if (r < 0) break
                        offset += r
                    }
                    val meta = String(metaBytes, Charsets.UTF_8).trim('\u0000')
                    val match = STREAM_TITLE_RE.find(meta)
                    if (match != null) {
                        val title = match.groupValues[1].trim()
                        if (title.isNotEmpty()) {
                            onTitle(title)
                        }
                    }
                }
                remaining = metaInt
            }
        }
    }

    private data class DescriptorCache(
        val key: String,
        val dump: UsbDescriptorDump,
    )
}
