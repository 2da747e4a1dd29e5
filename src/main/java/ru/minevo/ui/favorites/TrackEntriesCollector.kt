/*
 * Forwards each emitted list of favorite entries to the view model's track enrichment, finishing
 * one list before taking the next.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteEntry

private class TrackEntriesCollector(private val viewModel: FavoriteCategoryViewModel) : FlowCollector<List<FavoriteEntry>> {
    override suspend fun emit(value: List<FavoriteEntry>) {
        viewModel.enrichTrackEntries(value)
    }
}
