/*
 * Models DLNA discovery as one of four states: idle, searching, a device list, or an error
 * message, so a when over it can be exhaustive.
 */
package ru.minevo.core.model

sealed class DlnaDiscoveryState {

    data object Idle : DlnaDiscoveryState()

    data object Searching : DlnaDiscoveryState()

    data class Devices(val list: List<DlnaDevice>) : DlnaDiscoveryState()

    data class Error(val message: String) : DlnaDiscoveryState()
}
