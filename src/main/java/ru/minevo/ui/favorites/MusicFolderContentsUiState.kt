/*
 * Holds the folder-contents screen's state: title, track rows, subfolders, artwork, sizes, load
 * flags and the playing id.
 */
package ru.minevo.ui.favorites

import android.net.Uri

/**
 * A default instance starts with isLoading true and loadFailed false.
 */
data class MusicFolderContentsUiState(
    val title: String = "",
    val rows: List<MusicFolderTrackRow> = emptyList(),
    val subfolders: List<FavoriteSubfolder> = emptyList(),
    val artworkByTrackId: Map<String, Uri?> = emptyMap(),
    val artworkUri: Uri? = null,
    val totalSizeBytes: Long = 0,
    val subfolderCount: Int = 0,
    val isLoading: Boolean = true,
    val loadFailed: Boolean = false,
    val canGoUp: Boolean = false,
    val playingId: String? = null,
)
