/*
 * Forwards the gapless transition mode stored in each preferences snapshot to the downstream
 * collector.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.GaplessTransitionMode

class AudioSettingsStoreGaplessTransitionModeFlowCollector<T>(
    private val downstream: FlowCollector<GaplessTransitionMode>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not Preferences throws ClassCastException here.
        val preferences = value as Preferences
        // An absent key reaches fromStorageKey as null.
        downstream.emit(
            GaplessTransitionMode.fromStorageKey(
                preferences[AudioSettingsStore.KEY_GAPLESS_TRANSITION_MODE],
            ),
        )
    }
}
