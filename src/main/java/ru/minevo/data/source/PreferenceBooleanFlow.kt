/*
 * Exposes a Preferences flow as a Boolean flow, handing each snapshot to a
 * PreferenceBooleanCollector that wraps the caller's collector.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceBooleanFlow(
    private val unsafeTransform: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Upstream is collected once per call.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        unsafeTransform.collect(
            collector = PreferenceBooleanCollector(collector),
        )
    }
}
