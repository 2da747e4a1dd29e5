package ru.minevo.playback

import ru.minevo.audioengine.AudioEngine

/**
 * Вызывает [AudioEngine.TransitionLease.seekToMs] только если текущий `seekSeq`
 * адаптера всё ещё равен захваченному [seq]; устаревшая перемотка ничего не делает.
 */
internal suspend fun AudioEngine.TransitionLease.seekToIfCurrent(
    adapter: EnginePlayerAdapter,
    seq: Int,
    absolutePos: Long,
) {
    // A seekSeq change after capture makes this seek stale, so it is skipped.
    if (seq == adapter.seekSeq) seekToMs(absolutePos)
}
