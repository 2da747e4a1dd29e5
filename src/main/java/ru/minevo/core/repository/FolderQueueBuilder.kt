/*
 * Turns a folder listing's audio files into a Track list that shares the folder's artwork. build
 * first scans file names for a .cue suffix, and only then does CueIntegrator run. Its result
 * decides which physical files stay and which virtual tracks are appended. The AudioEntry.toTrack
 * extension supplies placeholder metadata for plain files.
 */
package ru.minevo.core.repository

import android.net.Uri
import ru.minevo.core.cue.CueIntegrator
import ru.minevo.core.cue.CueProcessingResult
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track

/**
 * Собирает очередь треков из FolderListing. Если в папке есть .cue-файлы,
 * они разворачиваются в виртуальные треки, а покрытые ими физические файлы скрываются.
 */
class FolderQueueBuilder(
    private val browser: MusicSourceBrowser,
    private val metadataProvider: TrackMetadataProvider
) {
    private val cueIntegrator = CueIntegrator(browser, metadataProvider)

    suspend fun build(config: MusicSourceConfig, listing: FolderListing): List<Track> {
        if (listing.files.isEmpty()) return emptyList()
        val folderArtwork = listing.artworkPath?.let {
            // An artworkPath that fails to parse yields null artwork instead of aborting the whole
            // build.
            try { Uri.parse(it) } catch (e: Throwable) { null }
        }
        // The suffix check ignores case, so ALBUM.CUE counts as a cue file.
        val hasCueFiles = listing.files.any { it.path.endsWith(".cue", ignoreCase = true) }
        val cueResult: CueProcessingResult? = if (hasCueFiles) {
            cueIntegrator.processCueFiles(config, listing.files, folderArtwork)
        } else null
        return if (cueResult != null) {
            buildList {
                for (file in listing.files) {
                    if (file.path in cueResult.hiddenPhysicalPaths) continue
                    // Cue files themselves never become tracks.
                    if (file.path.endsWith(".cue", ignoreCase = true)) continue
                    add(file.toTrack(config).copy(artworkUri = folderArtwork))
                }
                // Virtual tracks come after all kept physical files, so the queue lists files in
                // listing order, then cue tracks.
                addAll(cueResult.virtualTracks)
            }
        } else {
            listing.files.map { file ->
                file.toTrack(config).copy(artworkUri = folderArtwork)
            }
        }
    }
}

/** Converts a source [AudioEntry] into a metadata-less [Track]. */
fun AudioEntry.toTrack(cfg: MusicSourceConfig) = Track(
    id = path,
    title = name,
    artist = "—",
    album = "—",
    durationMs = 0,
    uri = Uri.parse(path),
    artworkUri = null,
    format = format,
    sourceId = cfg.id,
    sourceKind = cfg.kind,
    sourcePath = path,
    extension = extension,
)
