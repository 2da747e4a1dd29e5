/*
 * Reads the USB attach launch flag from every preferences snapshot and emits it downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UsbAttachLaunchFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            // An absent key counts as enabled, so the flag reads true until false is stored.
            collector.emit(it[AudioSettingsStore.KEY_USB_ATTACH_LAUNCH_ENABLED] ?: true)
        }
    }
}
