package ru.minevo.playback

/** Saves the playback session after the USB connection is closed. */
internal suspend fun EnginePlayerAdapter.savePlaybackSessionAfterUsbClose() {
    // Plain delegation; this trigger adds nothing before saving.
    savePlaybackSessionNow()
}
