/*
 * Immutable Wi-Fi casting screen state. Its defaults describe an idle, disconnected screen with no
 * devices, no error and nothing playing.
 */
package ru.minevo.ui.wifi

import ru.minevo.core.model.CastingConnectionState
import ru.minevo.core.model.CastingDevice

data class WifiUiState(
    val devices: List<CastingDevice> = emptyList(),
    val isSearching: Boolean = false,
    val error: String? = null,
    val connectionState: CastingConnectionState = CastingConnectionState.Disconnected,
    val connectingDevice: String? = null,
    val isPlaying: Boolean = false
)
