package ru.minevo.data.source

/** Limits of the audio settings. */
internal object AudioConstants {
    /** Direct USB output keeps this many transfer buffers queued: 8 by default, 4 to 16. */
    const val USB_DIRECT_BUFFER_COUNT_DEFAULT = 8
    const val USB_DIRECT_BUFFER_COUNT_MIN = 4
    const val USB_DIRECT_BUFFER_COUNT_MAX = 16
}
