/*
 * Hands a track load from the adapter to the transition lease.
 */
package ru.minevo.playback

import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.model.Track

/** Запускает последовательность загрузки трека. */
internal suspend fun EnginePlayerAdapter.loadTrackAndPlay(
    lease: AudioEngine.TransitionLease,
    track: Track,
    currentGen: Int,
    isIsoSwitch: Boolean,
    isCueSameFile: Boolean,
    seekPositionMs: Long,
    autoPlay: Boolean,
    focusAtLoad: Int,
) {
    // All seven remaining parameters pass through unchanged and in declaration order.
    lease.loadTrackSequence(track, currentGen, isIsoSwitch, isCueSameFile, seekPositionMs, autoPlay, focusAtLoad)
}
