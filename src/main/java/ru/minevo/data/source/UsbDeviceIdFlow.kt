/*
 * Exposes a Preferences flow as a nullable String flow of USB device ids via UsbDeviceIdCollector.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UsbDeviceIdFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Each call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        unsafeTransform.collect(
            collector = UsbDeviceIdCollector(collector),
        )
    }
}
