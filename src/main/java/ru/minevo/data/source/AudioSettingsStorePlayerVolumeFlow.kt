/*
 * Exposes the player volume as a flow: each collection collects the upstream preferences through a
 * collector that reads the stored volume.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AudioSettingsStorePlayerVolumeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(AudioSettingsStorePlayerVolumeFlowCollector(collector))
    }
}
