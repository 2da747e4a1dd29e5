/*
 * Emits the stored player volume downstream for every preferences snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AudioSettingsStorePlayerVolumeFlowCollector<T>(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        downstream.emit(
            preferences[AudioSettingsStore.KEY_PLAYER_VOLUME] ?: 1.0f,
        )
    }
}
