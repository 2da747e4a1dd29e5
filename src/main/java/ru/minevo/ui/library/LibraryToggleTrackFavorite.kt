/*
 * Toggles a track's favorite entry in the repository, storing ISO images as favorite discs and
 * everything else as favorite tracks; for discs it also updates the local _favoriteDiscIds set.
 */
package ru.minevo.ui.library

import kotlinx.coroutines.flow.update

import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.Track

internal suspend fun LibraryViewModel.toggleTrackFavoriteState(track: Track) {
    // A track counts as a disc when its extension is exactly lowercase iso or its source path ends
    // in .iso in any letter case.
    val isDisc = track.extension == "iso" || track.sourcePath?.endsWith(".iso", ignoreCase = true) == true
    val category = if (isDisc) FavoriteCategory.DISC else FavoriteCategory.TRACK
    // One membership check decides both cases; the category chosen above selects which repository
    // entry removeEntry drops.
    val isFav = uiState.value.favoriteTrackIds.contains(track.id)
    if (isFav) {
        favoritesRepository.removeEntry(track.id, category)
        if (isDisc) _favoriteDiscIds.update { it - track.id }
    } else if (isDisc) {
        favoritesRepository.addDisc(
            FavoriteDisc(
                path = track.id,
                name = track.title,
                sourceId = track.sourceId,
                sourceKind = track.sourceKind.name,
                sourcePath = track.sourcePath,
            ),
        )
        _favoriteDiscIds.update { it + track.id }
    } else {
        favoritesRepository.addTrack(
            ru.minevo.core.model.FavoriteTrack(
                path = track.id,
                name = track.title,
                extension = track.extension,
                sourceId = track.sourceId,
                sourceKind = track.sourceKind.name,
                sourcePath = track.sourcePath,
                artist = track.artist,
                album = track.album,
                artworkUri = track.artworkUri?.toString(),
            ),
        )
    }
}
