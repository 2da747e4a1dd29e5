/*
 * Builds a folder card summary for one favorite entry and stores it in the shared results map
 * under the entry id. Entries already in the card state and DLNA folders are skipped. The work
 * runs while holding an ioLimit permit, which throttles concurrent lookups. The listing load is
 * capped at 15 seconds, and a timeout is caught like any other failure.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.withPermit
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.Track

// Parse one folder's dataJson, fetch its listing, resolve artwork and preview info.
// Any exception skips this folder.
internal suspend fun FavoriteFolderViewModel.enrichFolderEntry(
    entry: FavoriteEntry,
    results: MutableMap<String, MusicFolderCardInfo>
) {
    if (_folderCardInfo.value.containsKey(entry.id)) return
    try {
        val folder = gson.fromJson(entry.dataJson, FavoriteMusicFolder::class.java) ?: return
        if (folder.sourceKind == "DLNA") return

        val info = ioLimit.withPermit {
            val sourceId = folder.sourceId ?: return@withPermit null
            val config = sourceRepository.getById(sourceId) ?: return@withPermit null
            val listing = withTimeout(15_000L) { FolderListingRequest(this@enrichFolderEntry, config, folder).load() }
            val artworkUri = if (listing == null) {
                folderArtworkResolver.resolve(config, folder.path)
            } else {
                folderArtworkResolver.resolve(config, folder.path, listing)
            }
            // False whenever the listing is null, so a failed listing never reaches the cue
            // branch.
            val hasCue = listing?.files?.any { it.path.endsWith(".cue", ignoreCase = true) } == true

            val preview: List<Track>
            val hasCueSplit: Boolean
            if (listing != null && hasCue) {
                val cueResult = cueIntegrator.processCueFiles(config, listing.files)
                // If cue processing returns null, the preview is empty but hasCueSplit stays true,
                // so the track count becomes zero.
                preview = cueResult?.virtualTracks ?: emptyList()
                hasCueSplit = true
            } else {
                preview = emptyList()
                hasCueSplit = false
            }

            val audioFiles = listing?.files?.filter { it.format != AudioFormat.UNKNOWN } ?: emptyList()
            // For example, a cue sheet yielding 12 virtual tracks beside 2 audio files gives 12,
            // not 2.
            val effectiveTrackCount = if (hasCueSplit) preview.size else audioFiles.size
            // Only files with a known format are counted, even when the cue split is used.
            val totalSizeBytes = audioFiles.sumOf { it.sizeBytes }
            val subfolders = listing?.folders?.size ?: 0

            // The three preview lists share one source and the same 20-item cap, so they line up
            // by index.
            val previewNames = if (hasCueSplit) preview.take(20).map { it.title }
                               else audioFiles.take(20).map { it.name }
            val previewFormats = if (hasCueSplit) preview.take(20).map { it.format }
                                 else audioFiles.take(20).map { it.format }
            // Virtual tracks carry no size here, so each gets 0.
            val previewSizes = if (hasCueSplit) preview.take(20).map { 0L }
                               else audioFiles.take(20).map { it.sizeBytes }

            MusicFolderCardInfo(
                artworkUri = artworkUri,
                trackCount = effectiveTrackCount,
                subfolderCount = subfolders,
                totalSizeBytes = totalSizeBytes,
                previewFileNames = previewNames,
                previewFileFormats = previewFormats,
                previewFileSizes = previewSizes
            )
        }
        if (info != null) {
            // The lock is on the map itself, so concurrent calls sharing one map do not interleave
            // writes.
            synchronized(results) {
                results[entry.id] = info
            }
        }
    } catch (e: Exception) {}
}
