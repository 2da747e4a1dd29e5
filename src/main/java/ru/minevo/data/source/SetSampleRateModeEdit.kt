/*
 * Returns a DataStore edit block that stores the sample rate mode string without checking it.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSampleRateModeEdit(mode: String): suspend (MutablePreferences) -> Unit = { p ->
    p[AudioSettingsStore.KEY_SAMPLE_RATE_MODE] = mode
}
