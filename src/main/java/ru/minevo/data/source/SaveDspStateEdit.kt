package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.DspState

/** Transform applied by `saveDspState`. */
internal fun saveDspStateEdit(state: DspState): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AudioSettingsStore.KEY_DSP_STATE] = state.toStorageString()
}
