/*
 * State of the device search screen.
 */
package ru.minevo.ui.dlna

import ru.minevo.core.model.DlnaDevice

data class DlnaUiState(
    val devices: List<DlnaDevice> = emptyList(),
    val isSearching: Boolean = false,
    val error: String? = null,
) {
    /**
     * False while the list is empty. True once any device offers a content directory.
     */
    val hasBrowsable: Boolean get() = devices.any { it.hasContentDirectory }
}
