/*
 * Fans out artwork lookups by starting one async coroutine per subfolder in needsArt, all sharing
 * the view model and device.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.minevo.core.model.DlnaDevice

internal class EnrichDlnaSubfolderArtwork(
    private val needsArt: List<FavoriteSubfolder>,
    private val model: MusicFolderContentsViewModel,
    private val device: DlnaDevice,
) {
    /**
     * Awaits every lookup together; an empty needsArt returns an empty list at once.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> =
        needsArt.map { sub ->
            scope.async {
                EnrichDlnaSubfolderArtworkItem(model, device, sub)()
            }
        }.awaitAll()
}
