/*
 * Fills in track count and artwork for a batch of subfolder cards, one concurrent task per
 * subfolder. Each task lists the folder under an I/O permit, counts its tracks, resolves artwork,
 * and stores an updated copy in the shared map under the model's subfolder key.
 */
package ru.minevo.ui.favorites

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig

internal class EnrichSubfoldersBlock(
    private val pending: List<FavoriteSubfolder>,
    private val config: MusicSourceConfig,
    private val model: MusicFolderContentsViewModel,
    private val results: MutableMap<String, FavoriteSubfolder>,
) {
    suspend fun enrich() {
        coroutineScope {
            pending.map { sub ->
                async {
                    try {
                        val listing = FolderArtworkResolver.ioLimitFor(config).withPermit {
                            // Listing is cut off after 15 seconds, and the timeout exception lands
                            // in the catch below, so that card is skipped.
                            withTimeout(15_000L) { ListSubfolder(model, config, sub)() }
                        } ?: return@async

                        val hasCue = listing.files.any { it.path.endsWith(".cue", ignoreCase = true) }
                        val audioFiles = listing.files.filter { it.format != AudioFormat.UNKNOWN }
                        val virtualTracks = if (hasCue) {
                            // CUE parsing takes a fresh permit from the same limiter, because the
                            // listing permit has already been released.
                            FolderArtworkResolver.ioLimitFor(config).withPermit {
                                model.cueIntegrator.processCueFiles(
                                    config,
                                    listing.files,
                                ).virtualTracks
                            }
                        } else {
                            emptyList()
                        }

                        // A CUE folder counts its virtual tracks, not its audio files.
                        val trackCount = if (hasCue) virtualTracks.size else audioFiles.size
                        val artworkUri = model.folderArtworkResolver.resolve(config, sub.path, listing)

                        // Tasks write concurrently into one plain mutable map, so the writes are
                        // serialized on it.
                        synchronized(results) {
                            results[model.subfolderKey(sub.path)] = sub.copy(
                                trackCount = trackCount,
                                artworkUri = artworkUri,
                            )
                        }
                    } catch (e: Exception) { /* optional enrichment — fail silently */ }
                }
            }.awaitAll()
        }
    }
}
