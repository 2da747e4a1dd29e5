/*
 * Immutable state of a DLNA folder browser screen. The defaults describe an idle, empty screen
 * with no error and no favorites.
 */
package ru.minevo.ui.dlna

import ru.minevo.core.model.DlnaContainer
import ru.minevo.core.model.DlnaItem

data class DlnaBrowserUiState(
    val deviceName: String = "",
    val path: List<String> = emptyList(),
    val containers: List<DlnaContainer> = emptyList(),
    val items: List<DlnaItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val canGoUp: Boolean = false,
    val favoriteItemIds: Set<String> = emptySet(),
    val favoriteFolderIds: Set<String> = emptySet(),
)
