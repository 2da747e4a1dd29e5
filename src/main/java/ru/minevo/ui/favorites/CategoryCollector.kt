/*
 * Reacts to each emitted favorite category: DISC starts a disc scan on the IO dispatcher without
 * waiting for it, while FOLDER runs folder enrichment directly in the collecting coroutine.
 */
package ru.minevo.ui.favorites

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.minevo.core.model.FavoriteCategory

private class CategoryCollector(private val viewModel: FavoriteCategoryViewModel) : FlowCollector<FavoriteCategory> {
    override suspend fun emit(value: FavoriteCategory) {
        if (value == FavoriteCategory.DISC) {
            // Launched rather than awaited, so emit returns before the scan finishes.
            viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.scanUncachedDiscs() }
        }
        if (value == FavoriteCategory.FOLDER) {
            viewModel.enrichUncategorizedFolders()
        }
    }
}
