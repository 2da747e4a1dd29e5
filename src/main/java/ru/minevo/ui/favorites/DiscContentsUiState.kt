package ru.minevo.ui.favorites

import android.net.Uri

/**
 * isLoading defaults to true, so a fresh state reads as still loading rather than as a disc
 * without tracks.
 */
data class DiscContentsUiState(
    val albumTitle: String = "",
    val albumArtist: String = "",
    val tracks: List<DiscTrackRow> = emptyList(),
    val artworkUri: Uri? = null,
    val sizeBytes: Long = 0,
    val totalDurationMs: Long = 0,
    val isLoading: Boolean = true,
    val notFound: Boolean = false,
    val currentTrackId: String? = null,
)
