/*
 * Maps each upstream preferences snapshot to a DspState, emitting once per upstream emission.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.minevo.core.model.DspState

internal class DspStateFlow(
    private val upstream: Flow<Preferences>,
) : Flow<DspState> {
    override suspend fun collect(collector: FlowCollector<DspState>) {
        upstream.collect {
            // With nothing stored, a default-constructed DspState is emitted; a stored string goes
            // to fromStorageString unchanged.
            collector.emit(
                it[AudioSettingsStore.KEY_DSP_STATE]?.let { stored -> DspState.fromStorageString(stored) }
                    ?: DspState(),
            )
        }
    }
}
