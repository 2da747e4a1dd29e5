/*
 * Read-only snapshot of the playback queue that HomeViewModel builds for the Home screen.
 */
package ru.minevo.ui.home

import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.Track

/**
 * totalDurationMs sums every track's durationMs.
 */
data class QueueUiState(
    val tracks: List<Track> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val totalDurationMs: Long = 0
)
