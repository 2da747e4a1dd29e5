package ru.minevo.playback.source

import ru.minevo.core.model.AudioFormat

/**
 * Стрипает trailing `#NNNN` маркер для DSD-треков из ISO: их `Track.sourcePath`
 * имеет вид `<iso-path>#<trackNumber>`, а контейнер открывается без маркера.
 * Для не-DSD треков, а также если маркер не число или базовый путь не `.iso`,
 * путь возвращается без изменений.
 */
internal fun stripIsoTrackMarker(sourcePath: String, format: AudioFormat): String {
    if (format != AudioFormat.DSD) return sourcePath
    // Without '#', both halves are the whole path, so n is not a number and the path is returned
    // as is.
    val n = sourcePath.substringAfterLast("#")
    val base = sourcePath.substringBeforeLast("#")
    // Example: "/m/a.iso#12" gives "/m/a.iso", while "/m/a.dsf#12" stays unchanged.
    return if (n.toIntOrNull() != null && base.endsWith(".iso", ignoreCase = true)) base else sourcePath
}
