/*
 * Maps each Preferences snapshot to the visualizer-enabled Boolean and forwards it downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VisualizerEnabledCollector(
    private val unsafeFlow: FlowCollector<@JvmWildcard Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to true, so the visualizer defaults to on.
        unsafeFlow.emit(
            value = value[AudioSettingsStore.KEY_VISUALIZER_ENABLED] ?: true,
        )
    }
}
