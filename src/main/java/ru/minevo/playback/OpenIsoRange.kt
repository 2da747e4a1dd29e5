package ru.minevo.playback

import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.StreamRange

/**
 * Открывает диапазон в [length] байт файла [basePath], начиная с [offset],
 * через [EnginePlayerAdapter.sourceBrowser] для источника [config]; null, если его не открыть.
 */
internal suspend fun EnginePlayerAdapter.openIsoRange(
    config: MusicSourceConfig,
    basePath: String,
    offset: Long,
    length: Int,
): StreamRange? = sourceBrowser.openRange(config, basePath, offset, length.toLong())
