/*
 * Exposes sort-mode changes as a Flow built on a Preferences flow; every collect call collects
 * upstream itself and converts snapshots through LibrarySortModeCollector.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.LibrarySortMode

internal class LibrarySortModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<LibrarySortMode> {
    override suspend fun collect(collector: FlowCollector<LibrarySortMode>) {
        upstream.collect(LibrarySortModeCollector(collector))
    }
}
