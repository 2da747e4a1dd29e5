/*
 * Immutable library item pairing a file path and display name with its audio format.
 */
package ru.minevo.core.repository

import ru.minevo.core.model.AudioFormat

data class AudioEntry(
    val path: String,
    val name: String,
    val format: AudioFormat,
    val sizeBytes: Long = -1L,
    val extension: String = ""
)
