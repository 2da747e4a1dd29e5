/*
 * Playback snapshot: two track lists, an index, a position, and shuffle and repeat settings.
 */
package ru.minevo.core.model

data class SavedPlaybackSession(
    val originalQueue: List<Track>,
    val queue: List<Track>,
    val currentIndex: Int,
    val positionMs: Long,
    val shuffleEnabled: Boolean,
    val repeatMode: RepeatMode,
    val continueToNextFolder: Boolean = false,
)
