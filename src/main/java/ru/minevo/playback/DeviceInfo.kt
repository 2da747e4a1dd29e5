/*
 * Immutable audio output description, compared field by field as a data class.
 */
package ru.minevo.playback

import ru.minevo.core.model.AudioOutputType

/**
 * Only type, name and btMaxSampleRate must be passed; the rest default to zero or false.
 */
data class DeviceInfo(
    val type: AudioOutputType,
    val name: String,
    val btMaxSampleRate: Int,
    val deviceId: Int = 0,
    val hasWiredOutput: Boolean = false,
    val compatOutput: Boolean = false,
)
