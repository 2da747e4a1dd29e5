package ru.minevo.playback

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies keep-audio-engine-alive changes to live playback.
 */
internal class KeepAliveCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<Boolean> {
    /**
     * Focus is never requested here. Only disabling while idle with focus held releases it;
     * otherwise playback keeps focus.
     */
    override suspend fun emit(value: Boolean) {
        adapter.keepAliveEnabled = value
        Log.d("EnginePlayer", "keepAudioEngineAlive = $value")
        // Disabled while idle: give up audio focus right away.
        if (!value &&
            !adapter._state.value.isPlaying &&
            adapter.hasAudioFocus
        ) {
            adapter.abandonAudioFocus()
        }
    }
}
