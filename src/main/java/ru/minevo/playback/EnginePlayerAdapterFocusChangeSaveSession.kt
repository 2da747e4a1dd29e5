package ru.minevo.playback

/** Focus change: persist the playback session at once. */
private suspend fun EnginePlayerAdapter.focusChangeSaveSession() = savePlaybackSessionNow()
