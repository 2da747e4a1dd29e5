/*
 * Commits a preloaded file descriptor as the gapless next track while the preload still matches
 * the current index and no next track is set. Otherwise it cancels the engine's queued next source
 * and closes both descriptors.
 */
package ru.minevo.playback

import android.os.ParcelFileDescriptor
import android.util.Log
import ru.minevo.core.model.Track

/** Гейплес-прелоад для fd-источников (multi-source): иначе fd закрывается. */
internal fun preloadFdGapless(
    adapter: EnginePlayerAdapter,
    pfd: ParcelFileDescriptor,
    nextIdx: Int,
    track: Track,
) {
    if (adapter.gaplessForIndex == adapter.index &&
        adapter.gaplessNextIndex < 0 && adapter.isGaplessPreloadAllowed()
    ) {
        adapter.gaplessPfd = pfd; adapter.gaplessNextIndex = nextIdx
        Log.d("EnginePlayer", "gapless preload (multi-source fd): \"${track.title}\"")
    } else {
        adapter.engine.cancelNext(); adapter.gaplessNextIndex = -1
        // The unstored pfd is closed here so it does not stay open.
        adapter.closeGaplessPfd(); runCatching { pfd.close() }
    }
}
