package ru.minevo.playback

/** Saves the playback session after the sleep timer halts cast playback. */
internal suspend fun EnginePlayerAdapter.savePlaybackSessionAfterSleepTimer() {
    // Same save as other triggers; runSleepTimer launches this on IO without awaiting.
    savePlaybackSessionNow()
}
