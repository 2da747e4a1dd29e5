package ru.minevo.playback

/** Handles completion only if no newer load has started since. */
private fun finishSourceOpening(
    currentGen: Int,
    adapter: EnginePlayerAdapter,
) {
    // A different generation means a newer load started, so this completion is dropped.
    if (currentGen == adapter.loadGeneration) {
        adapter.handleCompletion()
    }
}
