/*
 * Loads a track within a transition lease along one of three paths: switching a track inside the
 * open ISO session, seeking within the same CUE file, or closing the old source and opening a new
 * file. Each path does its engine work here, then launches a follow-up on scope with currentGen,
 * autoPlay and focusAtLoad, so finishing steps run after this function returns. Only the full-open
 * path clears currentIsoSourceKey and sets DSD mode and output routing.
 */
package ru.minevo.playback

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.Track

/**
 * Основная логика последовательности загрузки трека в рамках [AudioEngine.TransitionLease].
 */
internal suspend fun EnginePlayerAdapter.loadTrackSequenceBody(
    scope: CoroutineScope,
    isIsoSwitch: Boolean,
    isCueSameFile: Boolean,
    lease: AudioEngine.TransitionLease,
    track: Track,
    seekPositionMs: Long,
    currentGen: Int,
    autoPlay: Boolean,
    focusAtLoad: Int,
) {
    // Закрываем предыдущий источник только при реальной смене файла.
    // Для ISO-дорожек и CUE-треков одного файла источник остаётся открытым —
    // selectTrack / seekToMs работают по уже открытому источнику.
    if (!isIsoSwitch && !isCueSameFile) {
        lease.pause()
        closeCurrentSource()
    }

    if (isIsoSwitch) {
        // Дорожка внутри уже открытого ISO-сеанса — переключаем без перезакрытия
        val trackNum = track.sourcePath?.substringAfterLast("#")?.toIntOrNull() ?: 1
        // The text after the last '#' in sourcePath picks the track, e.g. '...#3' gives 3; a
        // missing or non-numeric suffix falls back to 1.
        Log.d("EnginePlayer", "ISO track switch within session: track=$trackNum")
        val ok = engine.selectTrack(trackNum)
        scope.launch {
            loadTrackSequenceCompletion(
                currentGen,
                ok,
                autoPlay,
                track,
                seekPositionMs,
                focusAtLoad,
                lease,
            )
        }
        return
    }

    if (isCueSameFile) {
        // CUE-трек одного файла — seekTo по абсолютной позиции внутри файла
        val absolutePos = track.cueOffsetMs + seekPositionMs
        Log.d("EnginePlayer", "CUE same-file transition: offset=${track.cueOffsetMs}ms seekTo=$absolutePos")
        val duration = resolveDuration(track, engine.getDurationMs())
        // The file position is cueOffsetMs plus the requested position, e.g. offset 240000 with
        // seek 5000 gives 245000 ms.
        lease.seekToMs(absolutePos)
        scope.launch {
            loadTrackSequenceRestore(
                currentGen,
                autoPlay,
                focusAtLoad,
                lease,
                track,
                seekPositionMs,
                duration,
            )
        }
        return
    }

    // Сброс запомненного ISO-сеанса
    currentIsoSourceKey = null

    // For DSD tracks the first value of the settings flow decides the mode; every other format
    // uses PCM.
    val dsdMode = if (track.format == AudioFormat.DSD)
        audioSettings.dsdMode.first()
    else
        DsdMode.PCM
    applyDsdModeToEngine(dsdMode)

    // Only DAC_UNAVAILABLE makes dacReady false; any other setup result counts as ready.
    val dacReady = configureUsbBackend(lease) != EnginePlayerAdapter.BackendSetup.DAC_UNAVAILABLE
    ensureBluetoothRoutingBeforePlay()
    val ok = lease.openTrackToEngine(track)
    scope.launch {
        loadTrackSequenceBlock(
            currentGen,
            ok,
            autoPlay,
            track,
            lease,
            seekPositionMs,
            focusAtLoad,
            dacReady,
        )
    }
}
