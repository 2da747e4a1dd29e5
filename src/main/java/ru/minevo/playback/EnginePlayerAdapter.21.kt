package ru.minevo.playback

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.CastingConnectionState
import ru.minevo.core.model.CastingDevice
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.Track
import ru.minevo.core.repository.CastingRepository
import ru.minevo.ui.player.PlaybackController

@Singleton
class EnginePlayerAdapter @Inject constructor(
    private val engine: AudioEngine,
    private val castingRepository: CastingRepository,
) : PlaybackController {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state

    private val _vizData = MutableStateFlow<FloatArray?>(null)

    internal var queue: List<Track> = emptyList()

    private var tickerEpoch = 0
    @Volatile private var positionJob: Job? = null
    @Volatile private var vizJob: Job? = null
    @Volatile private var lastWireCheckMs = 0L
    private var lastGaplessTransitionAtMs = 0L
    @Volatile internal var isSourceOpening = false
    @Volatile internal var gaplessPreloading = false
    @Volatile internal var gaplessNextIndex = -1
    @Volatile internal var gaplessPreloadMs = 0L
    @Volatile private var lastCastingPushMs = 0L
    @Volatile internal var lastCastingAdvanceMs = 0L

    fun startPositionTicker() {
        val myEpoch: Int
        val stale: List<Job>
        synchronized(TICKER_LOCK) {
            tickerEpoch++
            myEpoch = tickerEpoch
            stale = listOfNotNull(positionJob, vizJob)
            positionJob = null
            vizJob = null
            stale.forEach { it.cancel() }
        }
        // Новый сеанс воспроизведения получает одну свежую проверку провода.
        lastWireCheckMs = 0L
        rearmWireVerification()
        // Сразу применяем текущий сигнальный путь, не дожидаясь первого тика позиции.
        refreshSignalPath()
        val newPositionJob = scope.launch {
            while (_state.value.isPlaying) {
                syncUsbKeepAlive()
                val current = _state.value
                if (current.isCasting) {
                    // При трансляции позицию опрашиваем у устройства раз в секунду.
                    updateCastingPosition()
                    delay(1000)
                } else {
                    val track = current.currentTrack
                    if (current.durationMs > 0) {
                        val rawPos = engine.positionMs
                        val newPos = if (track?.isCueTrack == true)
                            (rawPos - track.cueOffsetMs).coerceAtLeast(0L) else rawPos

                        // ── Страховочный авто-advance на границе трека ──────────
                        // Только для CUE и DSD и не раньше 3 с после gapless-перехода.
                        val hitDuration = track != null && track.durationMs > 0 &&
                            newPos >= track.durationMs &&
                            (track.isCueTrack || track.format == AudioFormat.DSD) &&
                            System.currentTimeMillis() - lastGaplessTransitionAtMs > 3_000
                        if (hitDuration && track != null) {
                            // Переход уже идёт — тикер завершается.
                            if (isSourceOpening) {
                                Log.d(
                                    "EnginePlayer",
                                    "track boundary, transition in flight (srcOpen=$isSourceOpening), skip",
                                )
                                break
                            }
                            Log.d(
                                "EnginePlayer",
                                "track boundary reached at ${newPos}ms >= ${track.durationMs}ms, advancing",
                            )
                            val nextIdx = nextIndex(true)
                            val nextTrack = queue.getOrNull(nextIdx)
                            // Насколько движок уже ушёл внутрь следующего сегмента того же файла.
                            val advanceAfter =
                                if (track?.isCueTrack == true) nextTrack?.cueOffsetMs ?: 0L else 0L
                            val rawAdvance = rawPos - advanceAfter
                            // Тот же файл CUE и опережение не больше 750 мс: переходим
                            // к следующему сегменту без перезапуска движка.
                            val isSeamless = track?.isCueTrack == true
                                && nextTrack != null
                                && _state.value.repeatMode != RepeatMode.ONE
                                && isCueSameFileTransition(nextTrack)
                                && rawAdvance in 0..750L
                            if (isSeamless && nextTrack!!.durationMs > 0) {
                                advanceCueSameFile(nextIdx, nextTrack, rawPos)
                                delay(200)
                                continue
                            }

                            if (nextIdx != -1) next() else handleQueueEnd()
                            break
                        }
                        val windowDebt = if (track?.isCueTrack == true)
                            current.durationMs - newPos
                            else
                            current.durationMs - engine.decodedFramesMs
                        // Заранее готовим следующий декодер для gapless, когда до конца
                        // осталось меньше окна предзагрузки.
                        val maxArmWindowMs = maxOf(12_000L, gaplessPreloadMs * 3 + 3_000)
                        val nextIdx = nextIndex(true)
                        val nextT = queue.getOrNull(nextIdx)
                        val sameFileNext = track?.isCueTrack == true &&
                            nextT?.let { isCueSameFileTransition(it) } == true
                        if (windowDebt < maxArmWindowMs && windowDebt > 0 &&
                                gaplessNextIndex < 0 && !gaplessPreloading && !sameFileNext &&
                                isGaplessPreloadAllowed()) {
                            preloadNextGaplessDecoder()
                        }

                        val s = _state
                        while (true) {
                            val old = s.value; val updated = old.copy(positionMs = newPos)
                            if (s.compareAndSet(old, updated)) break
                        }
                    }
                    // Периодически синхронизируем громкость с движком.
                    syncVolumeToEngine()
                    // Проверка провода не чаще раза в секунду.
                    val wireNowMs = System.currentTimeMillis()
                    if (wireNowMs - lastWireCheckMs >= 1000L) {
                        lastWireCheckMs = wireNowMs
                        refreshWireVerdictIfChanged()
                    }
                    delay(200)
                }
            }
        }

        val newVizJob = scope.launch(Dispatchers.Default) {
            while (_state.value.isPlaying) {
                val v = engine.vizSnapshot
                _vizData.value = v
                kotlinx.coroutines.delay(130)  // ~7.7fps
            }
            _vizData.value = null
        }

        val published = synchronized(TICKER_LOCK) {
            if (myEpoch == tickerEpoch) { positionJob = newPositionJob; vizJob = newVizJob; true } else false
        }
        if (!published) {
            // Более поздний вызов startPositionTicker() уже сменил эпоху — отменяем
            // свои задачи.
            newPositionJob.cancel()
            newVizJob.cancel()
        }
    }

    /**
     * One tick of casting position polling (called periodically from startPositionTicker).
     */
    private suspend fun updateCastingPosition() {
        val current = _state.value
        val track = current.currentTrack ?: return
        if (current.durationMs <= 0) return

        val dev = castingRepository.connectionState.value
            .let { (it as? CastingConnectionState.Connected)?.device }
        val isGoogleCast = dev is CastingDevice.GoogleCast
        // Для Google Cast без CUE конец трека по опросу позиции не определяется.
        val endedByDevice = isGoogleCast && !track.isCueTrack
        val nowMs = System.currentTimeMillis()
        // В течение 2 с после lastCastingPushMs позицию у устройства не запрашиваем.
        if (nowMs - lastCastingPushMs < 2_000) return

        val castPos = castingRepository.getPositionMs() ?: return
        if (castPos < 0) return
        // CUE: устройство сообщает позицию в файле — вычитаем смещение трека.
        val pos = if (track.isCueTrack) (castPos - track.cueOffsetMs).coerceAtLeast(0L) else castPos
        _state.update { it.copy(positionMs = pos) }
        if (!endedByDevice && pos >= current.durationMs &&
            nowMs - lastCastingAdvanceMs > 4_000L) {
            android.util.Log.i("EnginePlayer", "casting: track ended on device (pos=$pos >= ${current.durationMs}ms)")
            handleCastingCompletion()
        }
    }

    companion object {
        private val TICKER_LOCK = Any()
    }
}
