/*
 * Turns each preferences snapshot from upstream into the stored color scheme name, emitting one
 * value per upstream emission.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ColorSchemeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect {
            // A missing key falls back to "warm_vinyl", so collectors never see null.
            collector.emit(
                it[AudioSettingsStore.KEY_COLOR_SCHEME] ?: "warm_vinyl",
            )
        }
    }
}
