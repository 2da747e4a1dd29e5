/*
 * Turns each DataStore Preferences snapshot into a LibrarySortMode by reading the stored sort-mode
 * key, then forwards that value to the wrapped downstream collector.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.minevo.core.model.LibrarySortMode

internal class LibrarySortModeCollector(
    private val downstream: FlowCollector<LibrarySortMode>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            LibrarySortMode.fromStorageKey(value[AudioSettingsStore.KEY_LIBRARY_SORT_MODE]),
        )
    }
}
