package ru.minevo.playback

/**
 * Returns the engine's result as is; a null start track is passed through unchanged.
 */
internal suspend fun EnginePlayerAdapter.selectIsoStartTrack(isoStartTrack: Int?): Boolean {
    return engine.selectTrack(isoStartTrack)
}
