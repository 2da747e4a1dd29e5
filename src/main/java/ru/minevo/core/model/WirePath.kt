package ru.minevo.core.model

/** The transport path the audio stream is sent through. */
enum class WirePath {
    /** PCM over USB. */
    USB_PCM,

    /** DSD carried as DoP frames over USB. */
    USB_DOP,

    /** Native DSD over USB (no DoP). */
    USB_NATIVE_DSD,

    /** Anything else. */
    OTHER,
}
