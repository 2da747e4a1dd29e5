/*
 * Groups one loaded folder's track rows, optional artwork, total byte size and subfolders.
 */
package ru.minevo.ui.favorites

import android.net.Uri

internal data class LoadedFolder(
    val rows: List<MusicFolderTrackRow>,
    val artworkUri: Uri?,
    val totalSizeBytes: Long,
    val subfolders: List<FavoriteSubfolder>,
)
