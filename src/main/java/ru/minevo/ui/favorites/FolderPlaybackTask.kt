/*
 * Starts playback of a favorite music folder by resolving its source config, listing the folder,
 * building a track list and starting the view model's playback at index 0. A missing source id,
 * config or listing logs an error and returns without playing. Any CUE file in the listing
 * switches to the CUE integrator's virtual tracks; otherwise each recognized audio file becomes a
 * bare track.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import android.util.Log
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.Track

internal class FolderPlaybackTask(
    private val folder: FavoriteMusicFolder,
    private val model: FavoriteFolderViewModel,
) {
    suspend fun run() {
        val sourceId = folder.sourceId
        if (sourceId == null) {
            Log.e("FavFolderVM", "playMusicFolder: sourceId is null")
            return
        }
        val config = model.sourceRepository.getById(sourceId)
        if (config == null) {
            Log.e("FavFolderVM", "playMusicFolder: config not found for $sourceId")
            return
        }
        val sourceKind = model.parseSourceKind(folder.sourceKind)
        val listing = config.let { model.browser.listFolder(it, folder.path) }

        if (listing == null) {
            Log.e("FavFolderVM", "playMusicFolder: listing is null")
            return
        }

        // A single .cue file, matched case-insensitively, sends the whole file list to CUE
        // processing instead of the direct mapping below.
        val tracks = if (listing.files.any { it.path.endsWith(".cue", ignoreCase = true) }) {
            Log.d("FavFolderVM", "playMusicFolder: processing CUE files")
            model.cueIntegrator.processCueFiles(config, listing.files)
                .virtualTracks
        } else {
            // Files with unknown format are dropped; each file's path doubles as id, URI and
            // source path, with placeholder artist and album and zero duration.
            listing.files
                .filter { it.format != AudioFormat.UNKNOWN }
                .map { file ->
                    Track(
                        id = file.path,
                        title = file.name,
                        artist = "—",
                        album = "—",
                        durationMs = 0L,
                        uri = Uri.parse(file.path),
                        artworkUri = null,
                        format = file.format,
                        sourceKind = sourceKind,
                        sourceId = sourceId,
                        sourcePath = file.path,
                    )
                }
        }
        Log.d("FavFolderVM", "playMusicFolder: ${tracks.size} tracks, playing...")
        if (tracks.isNotEmpty()) {
            model.playback.playFromList(tracks, 0)
        } else {
            Log.w("FavFolderVM", "playMusicFolder: no tracks in folder")
        }
    }
}
