package ru.minevo.core.model

/**
 * Current connection state to a casting device.
 */
sealed class CastingConnectionState {
    data object Disconnected : CastingConnectionState()
    data object Connecting : CastingConnectionState()
    data class Connected(val device: CastingDevice) : CastingConnectionState()
    /**
     * Only the message is kept; the device that failed is not.
     */
    data class Error(val message: String) : CastingConnectionState()
}
