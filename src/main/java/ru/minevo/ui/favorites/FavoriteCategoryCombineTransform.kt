/*
 * Turns one snapshot of seven upstream values into a single CategoryUiState and emits it. The
 * array must hold, in order, the category, folders, entries, playback state, dialog state,
 * enriched tracks by entry id and folder card info; a different order fails the casts with
 * ClassCastException. Entries are split into loose items and folder groups, and each folder gets
 * counts, previews and a cover.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteFolder
import ru.minevo.core.model.PlaybackState

@Suppress("UNCHECKED_CAST")
internal class FavoriteCategoryCombineTransform(
    private val model: FavoriteCategoryViewModel
) {
    suspend fun transform(
        collector: FlowCollector<CategoryUiState>,
        flows: Array<out Any?>
    ) {
        val cat = flows[0] as FavoriteCategory
        val folders = flows[1] as List<FavoriteFolder>
        val allEntries = flows[2] as List<FavoriteEntry>
        val pb = flows[3] as PlaybackState
        val dialog = flows[4] as FavoriteCategoryViewModel.DialogState
        val enrichedMap = flows[5] as Map<String, RecentFavoriteItem>
        val folderCardInfo = flows[6] as Map<String, MusicFolderCardInfo>

        // Entries without a folder are shown directly, and counts cover only folders that have
        // entries: two entries in f1 plus one loose entry gives {f1=2}.
        val looseEntries = allEntries.filter { it.folderId == null }
        val folderEntryCounts = allEntries
            .filter { it.folderId != null }
            .groupBy { it.folderId!! }
            .mapValues { it.value.size }

        // Content summary and artwork for each folder card.
        val allFolderEntriesGrouped = allEntries
            .filter { it.folderId != null }
            .groupBy { it.folderId!! }
        // A folder with no entries gets no key here, because the map is built from grouped
        // entries.
        val folderContentInfo: Map<String, FolderContentInfo> = allFolderEntriesGrouped.mapValues { (_, fEntries) ->
            val previewItems = fEntries
                .sortedByDescending { it.addedAt }
                .take(6)
                .map { e ->
                    if (e.category == FavoriteCategory.TRACK) {
                        enrichedMap[e.id] ?: model.toDisplayItem(e)
                    } else {
                        model.toDisplayItem(e)
                    }
                }

            val trackCount = fEntries.count { it.category == FavoriteCategory.TRACK }
            val discCount = fEntries.count { it.category == FavoriteCategory.DISC }
            val radioCount = fEntries.count { it.category == FavoriteCategory.RADIO }
            val musicFolderCount = fEntries.count { it.category == FavoriteCategory.FOLDER }

            // The cover is the first preview artwork URI, else the first non-blank favicon parsed
            // as a URI, else the folder card artwork for a preview's entry id, else null.
            val artworkUri = previewItems.firstNotNullOfOrNull { it.artworkUri }
                ?: previewItems.firstOrNull { !it.favicon.isNullOrBlank() }?.favicon?.let { Uri.parse(it) }
                ?: previewItems.firstOrNull { folderCardInfo[it.entry.id]?.artworkUri != null }
                    ?.let { folderCardInfo[it.entry.id]?.artworkUri }

            FolderContentInfo(
                artworkUri = artworkUri,
                artworkPath = null,
                itemCount = fEntries.size,
                trackCount = trackCount,
                discCount = discCount,
                radioCount = radioCount,
                musicFolderCount = musicFolderCount,
                previewItems = previewItems
            )
        }

        // Loose tracks follow the same enriched-item preference as the folder previews.
        val looseItems = looseEntries.map { entry ->
            if (entry.category == FavoriteCategory.TRACK) {
                enrichedMap[entry.id] ?: model.toDisplayItem(entry)
            } else {
                model.toDisplayItem(entry)
            }
        }

        // The current track counts as the active radio only when its album equals this fixed
        // label, and its id is passed on as activeRadioStreamUrl.
        val activeRadio = pb.currentTrack
            ?.takeIf { it.album == "Радио" }
            ?.id

        collector.emit(
            CategoryUiState(
                category = cat,
                folders = folders,
                entryCounts = folderEntryCounts,
                folderContentInfo = folderContentInfo,
                folderCardInfo = folderCardInfo,
                looseItems = looseItems,
                activeRadioStreamUrl = activeRadio,
                showCreateDialog = dialog.showCreate,
                showMoveDialog = dialog.showMove,
                moveEntryId = dialog.moveEntryId
            )
        )
    }
}
