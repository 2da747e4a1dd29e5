package ru.minevo.playback

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.Track

/**
 * Disc metadata caching: if the disc is already saved as a favorite,
 * update the FavoriteEntry with the queue's track metadata (titles, durations, trackCount, artwork).
 */
internal suspend fun EnginePlayerAdapter.cacheDiscMetadata(
    sourcePath: String,
    track: Track,
) {
    try {
        val gson = Gson()
        // Text before the last '#' is the disc location, e.g. "disc.iso#3" gives "disc.iso"; a
        // path without '#' stays whole.
        val location = sourcePath.substringBeforeLast("#")

        // Check if this disc is already a favorite
        val isFav = favoritesRepository.isFavorite(location, FavoriteCategory.DISC).first()
        if (!isFav) return

        // Get all tracks from this disc in the queue
        val discTracks = queue.filter { (it.sourcePath ?: "").substringBeforeLast("#") == location }

        // Only cache when the queue holds the disc's first track
        val hasValidScan = discTracks.any { it.sourcePath?.endsWith("#1") == true }
        // Without the '#1' track the queue may hold only part of the disc, so trackCount and
        // titles would be wrong.
        if (!hasValidScan) return

        val titles = discTracks.map { it.title }
        val durations = discTracks.map { it.durationMs }

        // Read existing entry
        val entries = favoritesRepository.getEntriesByCategory(FavoriteCategory.DISC).first()
        // The entry id may be either the bare location or the full track path.
        val existingJson = entries.firstOrNull { it.id == location || it.id == sourcePath }
            ?: return

        val existingDisc = gson.fromJson(existingJson.dataJson, FavoriteDisc::class.java)
            ?: return

        // Prefer the current track's artwork when it has one
        val newArtwork = track.artworkUri?.toString()
        // The values "SACD" and "Диск" count as blank and keep the stored album and artist.
        val artworkUpdated = existingDisc.copy(
            albumTitle = track.album.takeIf { it.isNotBlank() && it != "SACD" } ?: existingDisc.albumTitle,
            albumArtist = track.artist.takeIf { it.isNotBlank() && it != "Диск" } ?: existingDisc.albumArtist,
            trackCount = discTracks.size,
            trackTitles = titles.takeIf { it.isNotEmpty() },
            trackDurationsMs = durations.takeIf { it.isNotEmpty() },
            artworkPath = newArtwork ?: existingDisc.artworkPath,
        )

        // Only update if something actually changed
        if (artworkUpdated != existingDisc) {
            favoritesRepository.updateEntry(
                existingJson.copy(dataJson = gson.toJson(artworkUpdated))
            )
            Log.d("EnginePlayer",
                "cached disc metadata: '${artworkUpdated.albumArtist} - ${artworkUpdated.albumTitle}' tracks=${artworkUpdated.trackCount}")
        }
    } catch (e: Exception) {
        // Cancellation propagates; any other failure is only logged, so the caller carries on without cached metadata.
        if (e is CancellationException) throw e
        Log.w("EnginePlayer", "cacheDiscMetadata failed: ${e.message}")
    }
}
