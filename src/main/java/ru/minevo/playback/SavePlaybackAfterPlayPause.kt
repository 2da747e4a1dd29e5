package ru.minevo.playback

/**
 * Сохранение сессии воспроизведения после Play/Pause.
 */
internal suspend fun EnginePlayerAdapter.savePlaybackAfterPlayPause() {
    // This delegates straight to savePlaybackSessionNow and does nothing else.
    savePlaybackSessionNow()
}
