/*
 * Turns each preferences snapshot from the upstream flow into a gapless transition mode for the
 * collector.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.GaplessTransitionMode

class AudioSettingsStoreGaplessTransitionModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<GaplessTransitionMode> {
    override suspend fun collect(collector: FlowCollector<GaplessTransitionMode>) {
        // Each collect call starts a new upstream collection through a converting wrapper.
        upstream.collect(AudioSettingsStoreGaplessTransitionModeFlowCollector(collector))
    }
}
