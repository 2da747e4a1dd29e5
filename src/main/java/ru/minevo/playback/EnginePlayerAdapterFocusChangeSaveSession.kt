package ru.minevo.playback

/** Focus change: persist the playback session at once. */
internal suspend fun EnginePlayerAdapter.focusChangeSaveSession() = savePlaybackSessionNow()
