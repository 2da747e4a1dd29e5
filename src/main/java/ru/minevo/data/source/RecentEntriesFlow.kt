/*
 * Exposes recent favorite entries as a Flow by collecting the Preferences source through a
 * RecentEntriesFlowCollector, which sorts and trims each snapshot before passing it on.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.FavoriteEntry

class RecentEntriesFlow(
        private val source: Flow<Preferences>,
        private val store: FavoritesStore,
) : Flow<List<FavoriteEntry>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteEntry>>) {
        source.collect(RecentEntriesFlowCollector(collector, store))
    }
}
