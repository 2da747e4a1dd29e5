/*
 * Provides a Boolean flow by collecting the upstream preferences through a collector that reads
 * the stored volume lock flag from each snapshot.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AudioSettingsStoreUsbDsdVolumeLockFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AudioSettingsStoreUsbDsdVolumeLockFlowCollector(collector))
    }
}
