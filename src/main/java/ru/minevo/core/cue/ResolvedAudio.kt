package ru.minevo.core.cue

import ru.minevo.core.model.AudioFormat
import ru.minevo.core.repository.AudioEntry

/** Внутреннее представление "аудиофайла, к которому привязан CUE-файл". */
internal data class ResolvedAudio(
    val path: String,
    val format: AudioFormat,
    val matchedEntry: AudioEntry?,
)
