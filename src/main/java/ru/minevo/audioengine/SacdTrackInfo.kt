package ru.minevo.audioengine

/**
 * Метаданные SACD-трека.
 */
data class SacdTrackInfo(
    val title: String,
    val durationMs: Long,
)
