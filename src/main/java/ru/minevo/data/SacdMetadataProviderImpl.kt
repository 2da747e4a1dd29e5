/*
 * Bridges the audio engine's SACD metadata readers to the repository interface, for either a file
 * path or a range reader over content of a known total size. Both methods run the engine call on
 * the IO dispatcher and copy album title, album artist and each track's title and duration
 * one-to-one into SacdMetadataResult and SacdTrackResult. A null from the engine or any thrown
 * Exception is logged and turned into a null result. No state is kept between calls.
 */
package ru.minevo.data

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.audioengine.AudioEngine
import ru.minevo.core.repository.RangeReader
import ru.minevo.core.repository.SacdMetadataProvider
import ru.minevo.core.repository.SacdMetadataResult
import ru.minevo.core.repository.SacdTrackResult

@Singleton
class SacdMetadataProviderImpl @Inject constructor() : SacdMetadataProvider {

    override suspend fun readSacdMetadata(path: String): SacdMetadataResult? =
        withContext(Dispatchers.IO) {
            try {
                Log.d("SacdMetaProvider", "calling AudioEngine.readSacdMetadata($path)")
                val meta = AudioEngine.readSacdMetadata(path)
                // A null from the engine is passed straight through as null rather than being
                // turned into an empty result with no tracks.
                if (meta == null) {
                    Log.w("SacdMetaProvider", "AudioEngine.readSacdMetadata returned null")
                    return@withContext null
                }
                Log.d("SacdMetaProvider", "got: album='${meta.albumArtist} - ${meta.albumTitle}' tracks=${meta.tracks.size}")
                SacdMetadataResult(
                    albumTitle = meta.albumTitle,
                    albumArtist = meta.albumArtist,
                    tracks = meta.tracks.map { track ->
                        SacdTrackResult(title = track.title, durationMs = track.durationMs)
                    },
                )
            } catch (e: Exception) {
                // Only Exception is caught, so Errors such as OutOfMemoryError still propagate to
                // the caller.
                Log.w("SacdMetaProvider", "readSacdMetadata failed: ${e.message}")
                null
            }
        }

    override suspend fun readSacdMetadataRange(
        reader: RangeReader,
        totalSize: Long,
    ): SacdMetadataResult? =
        withContext(Dispatchers.IO) {
            try {
                Log.d("SacdMetaProvider", "calling AudioEngine.readSacdMetadataRange(size=$totalSize)")
                // The reader and totalSize are handed over unchanged, and all byte access happens
                // inside the engine through that reader.
                val meta = AudioEngine.readSacdMetadataRange(reader, totalSize)
                if (meta == null) {
                    Log.w("SacdMetaProvider", "AudioEngine.readSacdMetadataRange returned null")
                    return@withContext null
                }
                Log.d("SacdMetaProvider", "range got: album='${meta.albumArtist} - ${meta.albumTitle}' tracks=${meta.tracks.size}")
                SacdMetadataResult(
                    albumTitle = meta.albumTitle,
                    albumArtist = meta.albumArtist,
                    tracks = meta.tracks.map { t -> SacdTrackResult(title = t.title, durationMs = t.durationMs) },
                )
            } catch (e: Exception) {
                Log.w("SacdMetaProvider", "readSacdMetadataRange failed: ${e.message}")
                null
            }
        }
}
