/*
 * Models a cast target as one of two variants that share an id, a name and an optional model
 * description. Only the DLNA variant carries optional location and control endpoint URLs.
 */
package ru.minevo.core.model

/**
 * Represents a device that can receive audio: Google Cast or DLNA renderer.
 */
sealed class CastingDevice {
    abstract val id: String
    abstract val name: String
    /**
     * Both variants default this to null when it is not supplied.
     */
    abstract val modelDescription: String?

    data class GoogleCast(
        override val id: String,
        override val name: String,
        override val modelDescription: String? = null
    ) : CastingDevice()

    data class DlnaRenderer(
        override val id: String,
        override val name: String,
        override val modelDescription: String? = null,
        val locationUrl: String? = null,
        val avTransportUrl: String? = null,
        val renderingControlUrl: String? = null
    ) : CastingDevice()
}
