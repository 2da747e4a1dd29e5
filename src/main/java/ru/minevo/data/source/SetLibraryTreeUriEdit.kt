/*
 * Returns a DataStore edit block that sets the library tree URI, or removes the stored entry
 * entirely when given null.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLibraryTreeUriEdit(uri: String?): suspend (MutablePreferences) -> Unit = { p ->
    if (uri == null) {
        p.remove(AudioSettingsStore.KEY_LIBRARY_TREE_URI)
    } else {
        p[AudioSettingsStore.KEY_LIBRARY_TREE_URI] = uri
    }
}
