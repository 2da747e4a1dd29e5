package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences

/** Transform applied by `setAutoRequestAudioFocus`. */
internal fun setAutoRequestAudioFocusEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AudioSettingsStore.KEY_AUTO_REQUEST_AUDIO_FOCUS] = enabled
}
