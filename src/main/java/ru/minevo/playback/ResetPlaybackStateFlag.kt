package ru.minevo.playback

import kotlinx.coroutines.flow.update

/**
 * Сброс флага **`isPlaying`** в состоянии воспроизведения.
 */
internal fun EnginePlayerAdapter.resetPlaybackStateFlag() {
    // Only isPlaying changes. update applies the copy atomically and keeps the other fields.
    _state.update { s -> s.copy(isPlaying = false) }
}
