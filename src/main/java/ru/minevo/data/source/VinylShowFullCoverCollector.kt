/*
 * Maps each Preferences snapshot to the vinyl full-cover Boolean and forwards it downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VinylShowFullCoverCollector(
    private val unsafeFlow: FlowCollector<@JvmWildcard Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to true.
        unsafeFlow.emit(
            value = value[AudioSettingsStore.KEY_VINYL_SHOW_FULL_COVER] ?: true,
        )
    }
}
