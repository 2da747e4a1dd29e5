/*
 * Holds one immutable snapshot of the library screen: tracks, the open folder's contents, sorting,
 * search, source selection and favorites. The search result is derived from tracks and query when
 * each snapshot is built.
 */
package ru.minevo.ui.library

import ru.minevo.core.model.LibrarySortMode
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track

data class LibraryUiState(
    val isLoading: Boolean = true,
    val tracks: List<Track> = emptyList(),
    val folderChildren: List<LibraryFolder> = emptyList(),
    val folderTracks: List<Track> = emptyList(),
    val sortMode: LibrarySortMode = LibrarySortMode.BY_NAME,
    val folderAutoplay: Boolean = false,
    val folderPath: String? = null,
    val folderTitle: String? = null,
    val folderLoading: Boolean = false,
    val playingTrackId: String? = null,
    val query: String = "",
    val isSearchActive: Boolean = false,
    val needsSource: Boolean = false,
    val sourceName: String? = null,
    val treeUri: String? = null,
    val message: String? = null,
    val favoriteTrackIds: Set<String> = emptySet(),
    val favoriteFolderIds: Set<String> = emptySet(),
    val availableSources: List<MusicSourceConfig> = emptyList(),
    val activeSourceId: String? = null,
    val hasMultipleSources: Boolean = false,
    val selectedSourceIds: Set<String> = emptySet(),
) {
    /**
     * Computed eagerly in the class body, so it is left out of equals and copy arguments, and
     * every copy recomputes it. A blank query returns tracks unchanged.
     */
    val filtered: List<Track> = if (query.isBlank()) tracks else {
        // Trimming lets " Rock " match as "rock", for example artist "Rockets".
        val q = query.trim().lowercase()
        tracks.filter {
            // A track matches if any of title, artist or album contains the query as a
            // case-insensitive substring.
            it.title.lowercase().contains(q) ||
                it.artist.lowercase().contains(q) ||
                it.album.lowercase().contains(q)
        }
    }
}
