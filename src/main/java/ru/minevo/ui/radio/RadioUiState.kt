/*
 * Holds an immutable snapshot of the radio screen's state, which is changed by copying; the
 * defaults describe the state before any load: no stations, no error or selection, minBitrate 256
 * and hasMore true.
 */
package ru.minevo.ui.radio

import ru.minevo.core.model.RadioStation

data class RadioUiState(
    val query: String = "",
    val minBitrate: Int = 256,
    val stations: List<RadioStation> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val playingStationId: String? = null,
    val countries: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val servers: List<String> = emptyList(),
    val selectedCountry: String? = null,
    val selectedTag: String? = null,
    val currentServer: String = "",
    val hasMore: Boolean = true,
    val showServerDialog: Boolean = false,
    val favoriteStationIds: Set<String> = emptySet(),
)
