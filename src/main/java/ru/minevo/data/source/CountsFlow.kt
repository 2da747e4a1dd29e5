/*
 * Adapts a stream of Preferences snapshots into FavoriteCounts by collecting the source through a
 * CountsFlowCollector, which forwards one result per snapshot downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.repository.FavoriteCounts

class CountsFlow(private val source: Flow<Preferences>, private val store: FavoritesStore) :
        Flow<FavoriteCounts> {
    override suspend fun collect(collector: FlowCollector<FavoriteCounts>) {
        source.collect(CountsFlowCollector(collector, store))
    }
}
