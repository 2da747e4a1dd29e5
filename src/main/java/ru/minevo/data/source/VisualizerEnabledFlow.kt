/*
 * Exposes a Preferences flow as a Boolean flow by wrapping each collector in
 * VisualizerEnabledCollector.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VisualizerEnabledFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Upstream errors and cancellation pass straight through to the caller.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        unsafeTransform.collect(
            collector = VisualizerEnabledCollector(collector),
        )
    }
}
