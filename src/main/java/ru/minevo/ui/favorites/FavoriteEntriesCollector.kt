/*
 * Forwards each emitted list of favorite entries to the view model, which enriches track entries
 * first and then folder artwork.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteEntry

internal class FavoriteEntriesCollector(
    private val viewModel: FavoritesViewModel,
) : FlowCollector<List<FavoriteEntry>> {

    override suspend fun emit(value: List<FavoriteEntry>) {
        viewModel.enrichTrackEntries(value)
        viewModel.enrichFolderArtwork(value)
    }
}
