/*
 * Enriches only the folder-category entries of a favorites list concurrently, one async job per
 * entry, with every job writing into one shared results map, then merges the collected card info
 * into the view model's state in a single update.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteEntry

internal class FolderEntriesEnrichment(
    private val entries: List<FavoriteEntry>,
    private val model: FavoriteFolderViewModel,
) {
    suspend fun run() {
        val folderEntries = entries.filter { it.category == FavoriteCategory.FOLDER }
        val results = mutableMapOf<String, MusicFolderCardInfo>()
        coroutineScope {
            folderEntries.map { entry ->
                async { model.enrichFolderEntry(entry, results) }
            }.awaitAll()
        }
        // Skipped when no entry produced card info, so the state is left untouched.
        if (results.isNotEmpty()) {
            model._folderCardInfo.update { it + results }
        }
    }
}
