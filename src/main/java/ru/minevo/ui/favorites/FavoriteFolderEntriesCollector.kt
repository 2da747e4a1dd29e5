/*
 * Forwards each emitted list of favorite entries to the view model's enrichFolderEntries,
 * suspending until that call returns.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteEntry

internal class FavoriteFolderEntriesCollector(
    private val model: FavoriteFolderViewModel,
) : FlowCollector<List<FavoriteEntry>> {
    override suspend fun emit(value: List<FavoriteEntry>) {
        model.enrichFolderEntries(value)
    }
}
