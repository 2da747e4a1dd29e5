package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.DsdMode

/** Transform applied by `migrateLegacyDsdModeOnce`. */
internal fun migrateLegacyDsdModeOnceEdit(mode: DsdMode): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AudioSettingsStore.KEY_DSD_MODE] = mode.storageKey
}
