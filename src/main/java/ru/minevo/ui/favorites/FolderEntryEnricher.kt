/*
 * Computes music folder card info for favorite folder entries concurrently, one async block per
 * entry in the caller's scope, and stores each non-null result in the shared map under the entry
 * id. enrich suspends until every block has finished.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteMusicFolder

private class FolderEntryEnricher(
    private val folderEntries: List<FavoriteEntry>,
    private val viewModel: FavoriteCategoryViewModel,
    private val results: MutableMap<String, MusicFolderCardInfo>
) {
    suspend fun enrich(scope: CoroutineScope) = folderEntries.map { entry ->
        scope.async {
            // Entries already present in the view model's card info are skipped.
            if (entry.id in viewModel._folderCardInfo.value) return@async
            // A timeout throws a cancellation exception, which this catch also swallows, so a slow
            // folder simply gets no result.
            try {
                val folder = viewModel.gson.fromJson(entry.dataJson, FavoriteMusicFolder::class.java)
                    ?: return@async
                // DLNA folders bypass the ioLimit semaphore and get a 30-second timeout. Other
                // folders wait for a permit first, so their 15-second timeout starts only once a
                // permit is held.
                val info = if (folder.sourceKind == "DLNA") {
                    withTimeout(30_000L) { viewModel.computeMusicFolderInfo(folder) }
                } else {
                    viewModel.ioLimit.withPermit {
                        withTimeout(15_000L) { viewModel.computeMusicFolderInfo(folder) }
                    }
                }
                if (info != null) {
                    // Locked because parallel async blocks can write the map at the same time.
                    synchronized(results) { results[entry.id] = info }
                }
            } catch (e: Exception) {
                // Ошибка одной папки не прерывает обработку остальных.
            }
        }
    }.awaitAll()
}
