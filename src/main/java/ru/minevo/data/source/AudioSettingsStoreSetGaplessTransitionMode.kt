/*
 * Saves the gapless-transition mode, replacing whatever mode was stored before.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.MutablePreferences
import ru.minevo.core.model.GaplessTransitionMode

/** Persist the gapless-transition mode. */
internal fun MutablePreferences.setGaplessTransitionMode(
    mode: GaplessTransitionMode,
) {
    // The mode is persisted only as its storageKey.
    this[AudioSettingsStore.KEY_GAPLESS_TRANSITION_MODE] = mode.storageKey
}
