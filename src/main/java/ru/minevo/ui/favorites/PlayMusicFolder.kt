/*
 * Starts playback of a favorite music folder from its first track. It resolves the folder's
 * source, lists the folder through the browser, and builds tracks from the listed files. If any
 * file ends in .cue, it plays the cue integrator's virtual tracks instead.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import android.util.Log
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.Track

internal suspend fun FavoritesViewModel.playMusicFolderTracks(folder: FavoriteMusicFolder) {
    try {
        // A missing source id, an unknown source or a null listing each ends the call without
        // playback.
        val sourceId = folder.sourceId ?: return
        val source = sourceRepository.getById(sourceId)
            ?: return
        val kind = parseSourceKind(folder.sourceKind)
        val listing = browser.listFolder(source, folder.path) ?: return
        val files = listing.files

        // Folders with a .cue sheet are played as virtual tracks from the cue integrator.
        val tracks: List<Track> = if (files.none { it.path.endsWith(".cue", true) }) {
            // Files with UNKNOWN format are dropped, and each track uses its path as the id, with
            // placeholder metadata and zero duration.
            files.filter { it.format != AudioFormat.UNKNOWN }.map { file ->
                Track(
                    id = file.path,
                    title = file.name,
                    artist = "\u2014",
                    album = "\u2014",
                    durationMs = 0L,
                    uri = Uri.parse(file.path),
                    artworkUri = null,
                    format = file.format,
                    sourceKind = kind,
                    sourceId = sourceId,
                    sourcePath = file.path,
                )
            }
        } else {
            val result = cueIntegrator.processCueFiles(
                config = source,
                files = files,
            )
            result.virtualTracks
        }

        // An empty track list never reaches playback.
        if (tracks.isNotEmpty()) {
            playback.playFromList(tracks, 0)
        }
    } catch (e: Exception) {
        Log.e("FavVM", "playMusicFolder failed", e)
    }
}
