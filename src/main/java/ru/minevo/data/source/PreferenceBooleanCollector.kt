package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceBooleanCollector(
    private val unsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The pause-on-disconnect flag, on until false is stored, as in AudioSettingsStore.
        unsafeFlow.emit(value[AudioSettingsStore.KEY_PAUSE_ON_DISCONNECT] ?: true)
    }
}
