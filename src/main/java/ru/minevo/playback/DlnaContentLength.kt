package ru.minevo.playback

import ru.minevo.data.dlna.DlnaRangeReader

/**
 * DLNA: размер контента по URL через [DlnaRangeReader] и `streamClient`.
 */
internal fun EnginePlayerAdapter.dlnaContentLength(url: String): Long =
    DlnaRangeReader.fetchContentLength(url, streamClient)
