/*
 * Immutable summary of a folder's contents: artwork, counts by kind and preview items, all
 * defaulting to empty.
 */
package ru.minevo.ui.favorites

import android.net.Uri

data class FolderContentInfo(
    val artworkUri: Uri? = null,
    val artworkPath: String? = null,
    val itemCount: Int = 0,
    val trackCount: Int = 0,
    val discCount: Int = 0,
    val radioCount: Int = 0,
    val musicFolderCount: Int = 0,
    val previewItems: List<RecentFavoriteItem> = emptyList(),
)
