/*
 * Stores the SMB range source and its preload handle as the gapless next track while the preload
 * still matches the current index. The caller learns whether they were accepted through the shared
 * boolean ref.
 */
package ru.minevo.playback

import android.util.Log
import kotlin.jvm.internal.Ref
import ru.minevo.core.model.Track
import ru.minevo.playback.source.SmbRangeEngineSource

/** Гейплес-прелоад для transcode SMB: фиксирует range-источник, если прелоад ещё актуален. */
internal fun preloadSmbRangeGapless(
    adapter: EnginePlayerAdapter,
    src: SmbRangeEngineSource,
    handle: SmbRangeEngineSource.PreloadHandle,
    nextIdx: Int,
    committed: Ref.BooleanRef,
    track: Track,
) {
    if (adapter.gaplessForIndex == adapter.index &&
        adapter.gaplessNextIndex < 0 && adapter.isGaplessPreloadAllowed()
    ) {
        adapter.gaplessRangeSource = src
        adapter.gaplessRangeHandle = handle
        adapter.gaplessNextIndex = nextIdx
        // The caller reads this ref to learn that src and handle were stored.
        committed.element = true
        Log.d("EnginePlayer", "gapless preload (smb range): \"${track.title}\"")
    } else {
        adapter.engine.cancelNext(); adapter.gaplessNextIndex = -1
    }
}
