/*
 * Represents discovery as idle, searching, failed with a message, or holding the list of found
 * devices.
 */
package ru.minevo.core.model

/**
 * State of casting device discovery.
 */
sealed class CastingDiscoveryState {
    data object Idle : CastingDiscoveryState()
    data object Searching : CastingDiscoveryState()
    data class Error(val message: String) : CastingDiscoveryState()
    data class Devices(val list: List<CastingDevice>) : CastingDiscoveryState()
}
