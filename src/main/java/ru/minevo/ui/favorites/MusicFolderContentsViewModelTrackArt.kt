/*
 * Looks up embedded artwork for one track and records its URI in a result map that several callers
 * can fill at once.
 */
package ru.minevo.ui.favorites

import android.net.Uri
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry

internal suspend fun MusicFolderContentsViewModel.loadTrackArt(
        audio: AudioEntry,
        config: MusicSourceConfig,
        results: MutableMap<String, Uri>,
    ) {
        // Tracks already present in trackArtwork are skipped.
        if (trackArtwork.value.containsKey(audio.path)) return
        try {
            FolderArtworkResolver.ioLimitFor(config).withPermit {
                // Each read holds a permit from the config's IO limit and times out after 15
                // seconds.
                val tags = withTimeout(15_000L) { readTrackTags(config, audio) }
                val art = tags.artworkUri
                if (art != null) {
                    // The map is shared across callers, so writes are synchronized on it.
                    synchronized(results) {
                        results[audio.path] = art
                    }
                }
            }
        } catch (e: Exception) {
            // Artwork for a single track is optional; failures and timeouts are ignored.
        }
    }
