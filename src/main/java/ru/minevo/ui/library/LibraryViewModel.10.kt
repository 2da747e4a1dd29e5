package ru.minevo.ui.library

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.google.gson.annotations.SerializedName
import ru.minevo.core.cue.CueProcessingResult
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FolderListing

class LibraryViewModel : ViewModel() {

    // Serialized form of a track in the library cache.
    internal data class CacheTrack(
        @SerializedName("id") val id: String,
        @SerializedName("title") val title: String,
        @SerializedName("artist") val artist: String,
        @SerializedName("album") val album: String,
        @SerializedName("duration_ms") val durationMs: Long,
        @SerializedName("uri") val uri: String,
        @SerializedName("artwork_uri") val artworkUri: String? = null,
        @SerializedName("format") val format: String,
        @SerializedName("source_kind") val sourceKind: String,
        @SerializedName("source_id") val sourceId: String? = null,
        @SerializedName("source_path") val sourcePath: String? = null,
        @SerializedName("extension") val extension: String = "",
        @SerializedName("cue_offset_ms") val cueOffsetMs: Long = 0,
        @SerializedName("is_cue_track") val isCueTrack: Boolean = false,
        @SerializedName("cue_file_path") val cueFilePath: String? = null,
    ) {
        // Unknown enum names fall back to UNKNOWN format and SAF source kind.
        fun toTrack(): Track = Track(
            id = id,
            title = title,
            artist = artist,
            album = album,
            durationMs = durationMs,
            contentUri = Uri.parse(uri),
            artworkUri = artworkUri?.let(Uri::parse),
            format = runCatching { AudioFormat.valueOf(format) }.getOrDefault(AudioFormat.UNKNOWN),
            sourceKind = runCatching { MusicSourceKind.valueOf(sourceKind) }.getOrDefault(MusicSourceKind.SAF),
            sourceId = sourceId,
            sourcePath = sourcePath,
            extension = extension,
            cueOffsetMs = cueOffsetMs,
            isCueTrack = isCueTrack,
            cueFilePath = cueFilePath,
        )
    }

    private data class FolderData(
        val path: String,
        val name: String,
        val parentPath: String?,
        val directCount: Int,
        val artworkUri: Uri?,
    )

    /**
     * Holds the same path, name and parentPath as FolderData, but not directCount or artworkUri. A
     * null parentPath means the folder has no parent.
     */
    private data class FolderDraft(
        val path: String,
        val name: String,
        val parentPath: String?,
    )

    /**
     * Top-level cache payload, with the version under the short key "v". A payload without that
     * key reads as version 0.
     */
    internal data class LibraryCache(
        @SerializedName("v") val version: Int = 0,
        @SerializedName("tracks") val tracks: List<CacheTrack>,
        @SerializedName("folders") val folders: List<CacheFolder>,
    )

    /**
     * Raw result of walking the folder tree, before drafts become FolderData with counts and
     * artwork. Listings are keyed by String.
     */
    private class TreeWalk(
        val listings: Map<String, FolderListing>,
        val drafts: List<FolderDraft>,
        val files: List<AudioEntry>,
    )

    /**
     * Holds the walk together with the files and finished folders taken from it. cueResult may be
     * null, so a scan can finish without CUE data.
     */
    private class ScanResult(
        val walk: TreeWalk,
        val files: List<AudioEntry>,
        val folders: List<FolderData>,
        val cueResult: CueProcessingResult?,
    )

    companion object
}
