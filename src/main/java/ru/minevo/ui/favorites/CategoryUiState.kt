package ru.minevo.ui.favorites

import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteFolder

/**
 * State of one favorites category screen. Every field has a default, so CategoryUiState() is an
 * empty RADIO category with no dialog open.
 */
data class CategoryUiState(
    val category: FavoriteCategory = FavoriteCategory.RADIO,
    val folders: List<FavoriteFolder> = emptyList(),
    /** Entries outside any user folder. */
    val uncategorizedItems: List<RecentFavoriteItem> = emptyList(),
    val looseItems: List<RecentFavoriteItem> = emptyList(),
    /** Folder id → number of entries in it. */
    val entryCounts: Map<String, Int> = emptyMap(),
    val folderContentInfo: Map<String, FolderContentInfo> = emptyMap(),
    /** Entry id → card info of a favourite music folder. */
    val folderCardInfo: Map<String, MusicFolderCardInfo> = emptyMap(),
    /** Title of the track that is playing, or null when nothing plays. */
    val currentPlayingTrack: String? = null,
    val activeRadioStreamUrl: String? = null,
    val showCreateDialog: Boolean = false,
    val showMoveDialog: Boolean = false,
    val moveEntryId: String? = null,
)
