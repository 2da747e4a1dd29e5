package ru.minevo.playback

/** Saves the playback session after a completed pause. */
internal suspend fun EnginePlayerAdapter.savePlaybackSessionAfterPause() {
    // Delegates unchanged; pauseForSleepTimer launches this on IO without waiting for it.
    savePlaybackSessionNow()
}
