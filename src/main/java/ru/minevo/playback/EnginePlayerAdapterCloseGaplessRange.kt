package ru.minevo.playback

import ru.minevo.playback.source.SmbRangeEngineSource

/** Closes the reader of a gapless preload handle. */
internal suspend fun closeGaplessRange(h: SmbRangeEngineSource.PreloadHandle) {
    // Only the preloaded range's reader is closed; nothing else on the handle changes.
    h.reader.close()
}
