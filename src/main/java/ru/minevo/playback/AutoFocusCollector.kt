/*
 * Flow collector that copies each emitted Boolean into the adapter's autoFocusEnabled flag, then
 * logs it.
 */
package ru.minevo.playback

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class AutoFocusCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        adapter.autoFocusEnabled = value
        Log.d("EnginePlayer", "autoRequestAudioFocus = $value")
    }
}
