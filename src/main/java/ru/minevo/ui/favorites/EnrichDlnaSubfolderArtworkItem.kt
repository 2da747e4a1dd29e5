/*
 * Fetches artwork for one subfolder by browsing its path on the device while holding the view
 * model's DLNA I/O permit, then caches an updated copy.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withPermit
import ru.minevo.core.model.DlnaDevice

internal class EnrichDlnaSubfolderArtworkItem(
    private val model: MusicFolderContentsViewModel,
    private val device: DlnaDevice,
    private val subfolder: FavoriteSubfolder,
) {
    suspend operator fun invoke() {
        try {
            model.dlnaIoLimit.withPermit {
                val subResult = model.dlnaRepository.browse(device, subfolder.path) ?: return@withPermit
                // The first item with an artworkUri wins; with none, art is null and the cached
                // copy has no artwork.
                val art = subResult.items.firstNotNullOfOrNull { it.artworkUri }?.let(Uri::parse)
                // update retries atomically, so sibling coroutines adding other keys do not drop
                // each other's entries.
                model.subfolderCache.update { prev ->
                    prev + (model.subfolderKey(subfolder.path) to subfolder.copy(artworkUri = art))
                }
            }
        } catch (e: Exception) {
            // Artwork is best-effort; a failed browse leaves the subfolder unchanged.
        }
    }
}
