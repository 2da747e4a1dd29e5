package ru.minevo.core.repository

import android.net.Uri
import ru.minevo.core.model.MusicSourceConfig

/** Reads a track's tags from a music source. */
interface TrackMetadataProvider {

    data class TagInfo(
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val artworkUri: Uri?,
    )

    suspend fun readTags(config: MusicSourceConfig, path: String): TagInfo

    /** The artwork of [entry], from its tags or its folder; null when there is none. */
    suspend fun getArtworkUri(config: MusicSourceConfig, entry: AudioEntry): Uri? =
        readTags(config, entry.path).artworkUri
}
