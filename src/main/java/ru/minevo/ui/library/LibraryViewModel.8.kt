package ru.minevo.ui.library

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import ru.minevo.core.cue.CueProcessingResult
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.TrackMetadataProvider

class LibraryViewModel(
    private val metadataProvider: TrackMetadataProvider
) : ViewModel() {

    // SAF tree walk output
    private class TreeWalk(
        val listings: Map<String, FolderListing>,
        val drafts: List<FolderDraft>,
        val files: List<AudioEntry>
    )

    private suspend fun buildFolderData(
        config: MusicSourceConfig.Saf,
        walk: TreeWalk,
        cueResult: CueProcessingResult?,
        hiddenPaths: Set<String>
    ): List<FolderData> {
        val cueHiddenPhysicalPaths = cueResult?.hiddenPhysicalPaths ?: emptySet()

        // Build per-folder virtual track counts
        val virtualCountByFolder: Map<String?, Int> = if (cueResult == null) {
            emptyMap()
        } else {
            // Map each visible physical file to its folder path
            val physicalToFolder = buildMap<String, String> {
                for ((folderPath, listing) in walk.listings) {
                    for (file in listing.files) {
                        // Hidden files get no mapping, so their virtual tracks fall back to the
                        // parent path of the source.
                        if (!hiddenPaths.contains(file.path)) put(file.path, folderPath)
                    }
                }
            }
            // Count virtual tracks per folder via their sourcePath; tracks without a known folder count under null
            buildMap<String?, Int> {
                for (vt in cueResult.virtualTracks) {
                    val sp = vt.sourcePath
                    val folder = if (sp != null) {
                        // An empty parent path becomes the null key, which lookups by folder path
                        // never read.
                        physicalToFolder[sp] ?: parentPath(sp).ifEmpty { null }
                    } else null
                    put(folder, (get(folder) ?: 0) + 1)
                }
            }
        }

        Log.d("LibraryVM", "scanFolders: ${walk.drafts.size} folders found")

        val folderDataList = mutableListOf<FolderData>()
        for (entry in walk.drafts) {
            // Checked once per folder so cancellation stops the scan between slow artwork reads.
            coroutineContext.ensureActive()

            // SAF: artworkPath has no File path, so its bytes are loaded via ContentResolver
            val listing = walk.listings[entry.path]
            val allFiles = listing?.files ?: emptyList()
            val audioFiles = allFiles.filter { it.path !in hiddenPaths }
            val hasCueFile = audioFiles.any { it.path.endsWith(".cue", ignoreCase = true) }

            // Virtual counts are used only when a visible .cue file sits in this folder; otherwise
            // each known-format file counts once.
            val trackCount = if (hasCueFile && cueResult != null) {
                val folderVirtualCount = virtualCountByFolder[entry.path] ?: 0
                // Audio files of known format that are not physically hidden by any CUE
                val nonCueCount = audioFiles.count {
                    // Files a CUE covers are already counted as its virtual tracks, so they are
                    // left out here. Example: a folder with one image split into 12 tracks by its
                    // CUE, plus 2 loose MP3s, gives 12 + 2 = 14.
                    it.format != AudioFormat.UNKNOWN && it.path !in cueHiddenPhysicalPaths
                }
                folderVirtualCount + nonCueCount
            } else {
                audioFiles.count { it.format != AudioFormat.UNKNOWN }
            }

            val artPath = listing?.artworkPath

            // 1. Cached art (fast path, avoids the ContentResolver read)
            var artworkUri: Uri? = if (artPath != null) {
                // The cache is consulted only while the folder still lists an artwork file.
                artFileFor(entry.path)?.let { Uri.fromFile(it) }
            } else null

            // 2. Artwork file read via ContentResolver; the bytes are cached so later scans take the fast path.
            if (artworkUri == null && artPath != null) {
                val bytes = readArtworkViaContentResolver(artPath)
                // Empty reads are not cached, so the tag step is tried.
                if (bytes != null && bytes.isNotEmpty()) {
                    artworkUri = saveArtworkToCache(bytes, entry.path)
                }
            }

            // 3. Artwork from the first track's tags
            if (artworkUri == null && audioFiles.isNotEmpty()) {
                val firstTrack = audioFiles.first()
                // A failed tag read only means no artwork; it does not abort the scan.
                val tags = try {
                    metadataProvider.readTags(config, firstTrack.path)
                } catch (_: Exception) {
                    null
                }
                artworkUri = tags?.artworkUri
            }

            folderDataList += FolderData(
                entry.path,
                entry.name,
                entry.parentPath,
                trackCount,
                artworkUri
            )
        }

        Log.d("LibraryVM", "scanFolders: complete, ${folderDataList.size} folders scanned")
        return folderDataList
    }
}
