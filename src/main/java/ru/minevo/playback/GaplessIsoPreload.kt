/*
 * Records only the next track index for gapless playback while the preload is still current, since
 * this path keeps no descriptor. A stale preload instead cancels the engine's next source.
 */
package ru.minevo.playback

import android.util.Log
import ru.minevo.core.model.Track

/**
 * Гейплес-прелоад для iso-пути: запоминает индекс следующего трека, если прелоад ещё актуален.
 */
internal fun preloadIsoGapless(adapter: EnginePlayerAdapter, nextIdx: Int, track: Track) {
    if (adapter.gaplessForIndex == adapter.index &&
        adapter.gaplessNextIndex < 0 && adapter.isGaplessPreloadAllowed()
    ) {
        adapter.gaplessNextIndex = nextIdx
        Log.d("EnginePlayer", "gapless preload (iso path): \"${track.title}\"")
    } else {
        adapter.engine.cancelNext(); adapter.gaplessNextIndex = -1
        adapter.closeGaplessPfd()
    }
}
