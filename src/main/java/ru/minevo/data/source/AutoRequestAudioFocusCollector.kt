/*
 * Maps each Preferences snapshot to the stored auto-request-audio-focus Boolean and forwards it
 * downstream.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AutoRequestAudioFocusCollector(
    private val unsafeFlow: FlowCollector<@JvmWildcard Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to true.
        unsafeFlow.emit(
            value = value[AudioSettingsStore.KEY_AUTO_REQUEST_AUDIO_FOCUS] ?: true,
        )
    }
}
