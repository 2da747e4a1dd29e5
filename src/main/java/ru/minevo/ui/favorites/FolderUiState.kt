/*
 * Immutable folder screen state, with every field defaulting to empty or null.
 */
package ru.minevo.ui.favorites

data class FolderUiState(
    val folderName: String = "",
    val items: List<RecentFavoriteItem> = emptyList(),
    val playingId: String? = null,
    val folderCardInfo: Map<String, MusicFolderCardInfo> = emptyMap(),
)
