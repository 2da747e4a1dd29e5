/*
 * Adapts a flow of id sets into a flow of membership flags for a single id.
 */
package ru.minevo.data.source

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsFavoriteFlow(
    private val upstream: Flow<Set<String>>,
    private val id: String,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(IsFavoriteCollector(collector, id))
    }
}
