/*
 * Immutable file-browser screen state. filtered is computed once when each instance is built, so
 * copying with a new query or entries refilters, while isEmpty is re-evaluated on every read.
 */
package ru.minevo.ui.filebrowser

import ru.minevo.core.model.MusicSourceConfig

data class FileBrowserUiState(
    val currentPath: String? = null,
    val title: String = "",
    val sourceConfig: MusicSourceConfig? = null,
    val sourceLoaded: Boolean = false,
    val canGoBack: Boolean = false,
    val isLoading: Boolean = false,
    val query: String = "",
    val isSearchActive: Boolean = false,
    val entries: List<BrowserEntry> = emptyList(),
    val playingPath: String? = null,
    val hasPermission: Boolean = true,
    val favoriteAudioIds: Set<String> = emptySet(),
    val favoriteFolderIds: Set<String> = emptySet(),
    val artworkBytes: ByteArray? = null
) {
    val filtered: List<BrowserEntry> = if (query.isBlank()) entries
    else entries.filter {
        // Cue tracks are matched by their track title rather than by a file name.
        val name = when (it) {
            is BrowserEntry.Folder -> it.entry.name
            is BrowserEntry.File -> it.audio.name
            is BrowserEntry.CueFile -> it.track.title
        }
        // Case-insensitive substring match on the trimmed query; for example, the query " Ab "
        // keeps a folder named "Cabin".
        name.lowercase().contains(query.trim().lowercase())
    }
    val isEmpty: Boolean get() = filtered.isEmpty() && !isLoading && sourceLoaded
}
