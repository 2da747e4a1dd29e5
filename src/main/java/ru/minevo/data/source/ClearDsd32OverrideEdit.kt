package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Transform applied by `clearDsd32Override`. */
internal fun clearDsd32OverrideEdit(dacId: String): suspend (MutablePreferences) -> Unit = { prefs ->
    val current = prefs[AudioSettingsStore.KEY_DSD32_OVERRIDES].orEmpty()
    val updated = current.split('\n')
        .filter { it.isNotEmpty() && !it.startsWith("$dacId=") }
        .joinToString("\n")
    prefs[AudioSettingsStore.KEY_DSD32_OVERRIDES] = updated
}
