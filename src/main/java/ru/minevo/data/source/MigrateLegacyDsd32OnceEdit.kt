package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import ru.minevo.core.model.Dsd32Override

/**
 * Transform applied by `migrateLegacyDsd32Once`.
 * Merges the legacy DSD32 profiles and the legacy enabled flag into the overrides map.
 */
internal fun migrateLegacyDsd32OnceEdit(
    current: Preferences,
    legacyEnabled: Boolean,
    dacId: String?,
    decisionResolved: Boolean,
): suspend (MutablePreferences) -> Unit = { prefs ->
    val existing = prefs[AudioSettingsStore.KEY_DSD32_OVERRIDES].orEmpty()
        .split('\n').filter { it.isNotEmpty() }.toMutableList()

    val legacyProfiles = current[AudioSettingsStore.LEGACY_DSD32_PROFILES].orEmpty()
    legacyProfiles.split(';').forEach { entry ->
        val idx = entry.indexOf('=')
        if (idx > 0) {
            val id = entry.substring(0, idx)
            // An override already stored for this DAC takes precedence.
            if (existing.none { it.startsWith("$id=") }) existing.add(entry)
        }
    }
    // Turn the legacy enabled flag into a default override for the given DAC.
    if (legacyEnabled && dacId != null) {
        if (existing.none { it.startsWith("$dacId=") }) {
            existing.add("$dacId=" + Dsd32Override().toStorageString())
        }
    }

    prefs[AudioSettingsStore.KEY_DSD32_OVERRIDES] = existing.joinToString("\n")
    if (decisionResolved) {
        // Only mark the migration done once a decision was resolved; otherwise it runs again later.
        prefs[AudioSettingsStore.KEY_DSD32_MIGRATED] = true
    }
}
