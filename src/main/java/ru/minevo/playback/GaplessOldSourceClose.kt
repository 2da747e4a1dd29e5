package ru.minevo.playback

import ru.minevo.playback.source.TrackSource

/** Закрывает прежний источник после gapless-перехода. */
internal fun closeGaplessOldSource(oldSource: TrackSource) {
    // No try/catch here, so a failing close propagates to the caller.
    oldSource.close()
}
