/*
 * Returns a DataStore edit block that saves the sort mode's storageKey under the library sort key.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.LibrarySortMode

internal fun setLibrarySortModeEdit(mode: LibrarySortMode): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_LIBRARY_SORT_MODE] = mode.storageKey
}
