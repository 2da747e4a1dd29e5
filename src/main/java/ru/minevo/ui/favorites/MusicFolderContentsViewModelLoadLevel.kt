/*
 * Loads artwork for one folder level. A DLNA source enriches subfolder and header artwork from the
 * device. Any other source looks up track artwork and header artwork concurrently.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import ru.minevo.core.model.DlnaDevice

internal suspend fun MusicFolderContentsViewModel.loadLevelArtwork(
        loaded: LoadedFolder,
        level: FolderLevel,
        generation: Int,
        dlnaDevice: Ref.ObjectRef<DlnaDevice?>,
    ) {
    if (folder.sourceKind == "DLNA") {
        // Without a resolved DLNA device there is nothing to query, so no artwork is loaded.
        val device = dlnaDevice.element ?: return
        enrichDlnaSubfolderArtwork(device, loaded.subfolders)
        enrichDlnaHeaderArtwork(loaded.subfolders, generation)
    } else {
        // coroutineScope returns only after both launched jobs finish or are cancelled.
        coroutineScope {
            launch {
                loadTrackArtBatch(loaded.rows.filterIsInstance<MusicFolderTrackRow.File>().map { it.audio })
            }
            launch {
                enrichHeaderArtwork(level, generation)
                // Header artwork found: per-track artwork lookup is no longer needed.
                if (base.value.artworkUri != null) {
                    trackArtJob?.cancel()
                }
            }
        }
    }
}
