package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.Dsd32Override

/** Transform applied by `saveDsd32Override`. */
internal fun saveDsd32OverrideEdit(dacId: String, override: Dsd32Override): suspend (MutablePreferences) -> Unit = { prefs ->
    val current = prefs[AudioSettingsStore.KEY_DSD32_OVERRIDES].orEmpty()
    val others = current.split('\n').filter { it.isNotEmpty() && !it.startsWith("$dacId=") }
    prefs[AudioSettingsStore.KEY_DSD32_OVERRIDES] = (others + "$dacId=${override.toStorageString()}").joinToString("\n")
}
