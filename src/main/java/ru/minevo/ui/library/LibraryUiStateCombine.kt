/*
 * Copies the library UI state with the playing track id and favorites, folding disc ids into
 * favoriteTrackIds alongside track ids.
 */
package ru.minevo.ui.library

import ru.minevo.core.model.PlaybackState

internal fun combineLibraryUiState(
    state: LibraryUiState,
    playback: PlaybackState,
    favTrackIds: Set<String>,
    favDiscIds: Set<String>,
    favFolderIds: Set<String>,
): LibraryUiState = state.copy(
    playingTrackId = playback.currentTrack?.id,
    favoriteTrackIds = favTrackIds + favDiscIds,
    favoriteFolderIds = favFolderIds,
)
