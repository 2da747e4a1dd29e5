package ru.minevo.playback

/**
 * Returns the engine's result as is.
 */
internal suspend fun EnginePlayerAdapter.selectIsoStartTrack(isoStartTrack: Int): Boolean {
    return engine.selectTrack(isoStartTrack)
}
