package ru.minevo.playback

/** Saves the playback session immediately. */
class SavePlaybackSessionAction(
    private val adapter: EnginePlayerAdapter,
) {
    /**
     * Saves at once, not through the scheduled save used on track changes.
     */
    suspend operator fun invoke() {
        adapter.savePlaybackSessionNow()
    }
}
