/*
 * Scans a folder listing for .cue entries, reads and parses each one through the browser and
 * CueParser, and emits one Track per sheet entry that points into a physical audio file with a
 * start offset. For each audio file a sheet names, resolveAudio first looks for an entry in the
 * same listing with a matching decoded name, and otherwise builds a path from the sheet's
 * directory. Every resolved path goes into the hidden set so callers can drop the raw file from
 * their listings. Embedded tags only fill album fields that the sheet leaves blank. A sheet that
 * can't be read or parsed is skipped without affecting the others.
 */
package ru.minevo.core.cue

import android.net.Uri
import android.util.Log
import java.net.URLDecoder
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.TrackMetadataProvider

/**
 * Turns .cue sheets found among a folder's files into virtual tracks and
 * reports the physical audio files they cover.
 */
class CueIntegrator(
    private val browser: MusicSourceBrowser,
    private val metadataProvider: TrackMetadataProvider,
) {

    /**
     * Both result collections gather entries across all sheets, and repeated hidden paths collapse
     * because they are kept in a Set. An empty list, or one with no .cue entries, returns an empty
     * result at once.
     */
    suspend fun processCueFiles(
        config: MusicSourceConfig,
        files: List<AudioEntry>,
        folderArtworkUri: Uri? = null,
    ): CueProcessingResult {
        if (files.isEmpty()) return CueProcessingResult()

        val cueFiles = files.filter { it.path.endsWith(".cue", ignoreCase = true) }
        if (cueFiles.isEmpty()) {
            return CueProcessingResult()
        }

        val virtualTracks = mutableListOf<Track>()
        val hiddenPhysicalTracks = mutableSetOf<String>()

        for (cueFile in cueFiles) {
            Log.d(TAG, "found .cue: ${cueFile.path}")

            // Read .cue content
            val content = try {
                // A null from readSmallFile and a thrown exception both end at the blank check
                // below, so a bad sheet only skips itself.
                browser.readSmallFile(config, cueFile.path)?.let { CueParser.decode(it) }
            } catch (e: Exception) {
                Log.w(TAG, "failed to read .cue: ${cueFile.path}", e)
                null
            }
            if (content.isNullOrBlank()) {
                Log.w(TAG, "empty .cue file: ${cueFile.path}")
                continue
            }

            // Directory containing the .cue
            val cueDir = cueFile.path.parentPath()

            // Parse .cue
            val sheet = CueParser.parse(content, cueDir) ?: run {
                Log.w(TAG, "CUE parse returned null: ${cueFile.path}")
                continue
            }

            Log.d(TAG, "CUE parsed: album='${sheet.albumTitle}' " +
                "tracks=${sheet.tracks.size} audio=${sheet.audioFilePath}")

            // Resolve physical audio file(s)
            val audioFileResults = mutableMapOf<String, ResolvedAudio>()
            // The cache lives for one sheet only. getOrPut treats a stored null as absent, so when
            // readTags yields null it runs again for each track of that file.
            val tagCache = mutableMapOf<String, TrackMetadataProvider.TagInfo?>()

            // Each distinct referenced file is resolved once. A blank reference is still resolved
            // and hidden here, although the track loop below skips its tracks.
            for (audioFilePath in sheet.tracks.map { it.audioFilePath }.distinct()) {
                val resolved = resolveAudio(audioFilePath, cueDir, config, files)
                audioFileResults[audioFilePath] = resolved
                hiddenPhysicalTracks.add(resolved.path)
            }

            // Build virtual tracks
            for (cueTrack in sheet.tracks) {
                if (cueTrack.audioFilePath.isBlank()) continue
                val resolved = audioFileResults[cueTrack.audioFilePath] ?: continue
                val physicalPath = resolved.path

                // Read tags for this physical file
                val tags = tagCache.getOrPut(physicalPath) {
                    try {
                        metadataProvider.readTags(config, physicalPath)
                    } catch (e: Exception) {
                        Log.w(TAG, "failed to read tags from $physicalPath", e)
                        null
                    }
                }

                // CUE explicit metadata always wins; tags fill the gaps
                val albumArtist = sheet.albumPerformer.ifBlank {
                    // Placeholder values from the tag reader count as missing, so the album artist
                    // stays blank instead of copying a placeholder.
                    tags?.artist?.takeIf {
                        it != "Неизвестный исполнитель" && it != "—"
                    } ?: ""
                }
                val albumTitle = sheet.albumTitle.ifBlank {
                    tags?.album?.takeIf { it != "—" } ?: ""
                }
                // Embedded art of the physical file takes precedence over the folder's art.
                val artwork = tags?.artworkUri ?: folderArtworkUri

                // The id joins the physical path and the sheet index, for example "a.flac|cue|3".
                // Tracks stay distinct only while indexes within one file differ.
                virtualTracks.add(
                    Track(
                        id = "$physicalPath|cue|${cueTrack.index}",
                        title = cueTrack.title,
                        artist = cueTrack.performer.ifBlank { albumArtist },
                        album = albumTitle,
                        durationMs = cueTrack.durationMs,
                        uri = Uri.parse(physicalPath),
                        artworkUri = artwork,
                        format = resolved.format,
                        sourceKind = config.kind,
                        sourceId = config.id,
                        sourcePath = physicalPath,
                        cueOffsetMs = cueTrack.offsetMs,
                        isCueTrack = true,
                        cueFilePath = physicalPath,
                    ),
                )
            }
        }

        return CueProcessingResult(virtualTracks, hiddenPhysicalTracks)
    }

    /**
     * Try to resolve the physical audio file path referenced in the CUE.
     *
     * Strategy:
     * 1. Normalize the CUE path (backslashes → forward slashes).
     * 2. Extract just the filename.
     * 3. Search the file list for a file with that name (case-insensitive,
     *    excluding .cue files).
     * 4. Fall back to normalizing the raw path.
     */
    private fun resolveAudio(
        audioFilePath: String,
        cueDir: String,
        config: MusicSourceConfig,
        files: List<AudioEntry>,
    ): ResolvedAudio {
        // Normalize separators
        val normalized = audioFilePath.replace('\\', '/')

        // Extract filename
        val fileName = normalized.substringAfterLast('/')
        // URL-decode the filename
        val decodedName = try {
            // Names are decoded on both sides, so "My%20Song.flac" in the sheet matches "My
            // Song.flac" in the listing. A malformed escape throws, and the raw name is used
            // instead.
            URLDecoder.decode(fileName, "UTF-8")
        } catch (_: Exception) {
            fileName
        }

        // Search in file list — skip .cue files
        val match = files.firstOrNull { file ->
            if (file.path.endsWith(".cue", ignoreCase = true)) return@firstOrNull false
            val fileEntryName = file.path.substringAfterLast('/')
            val decodedFileEntryName = try {
                URLDecoder.decode(fileEntryName, "UTF-8")
            } catch (_: Exception) {
                fileEntryName
            }
            // Decoding can produce a slash from %2F, so the last segment is taken again. If that
            // segment is blank, the whole decoded name is compared instead.
            decodedFileEntryName.substringAfterLast('/').ifBlank { decodedFileEntryName }
                .equals(decodedName, ignoreCase = true)
        }

        // The first matching entry wins. When same-named files sit in different subfolders, only
        // the earliest one in the listing is used.
        val path = match?.path ?: normalizeSourcePath(audioFilePath, cueDir, config)

        Log.d(TAG, "physical file: name='$fileName' matched=${match?.path} path=$path")

        // A matched entry supplies its own format. Otherwise the format comes from the extension
        // of the built path.
        val format = match?.format ?: AudioFormat.fromExtension(path)

        return ResolvedAudio(path, format, match)
    }

    /**
     * For SAF sources, only the file name is joined onto the sheet's directory. For example,
     * cueDir "Music/Album/" and "CD1\a.flac" give "Music/Album/a.flac". Other sources keep the
     * sheet's reference as written.
     */
    private fun normalizeSourcePath(
        audioFilePath: String,
        cueDir: String,
        config: MusicSourceConfig,
    ): String = when (config) {
        is MusicSourceConfig.Saf -> {
            val base = cueDir.trimEnd('/', '\\')
            val name = audioFilePath.replace('\\', '/').substringAfterLast('/')
            if (base.isEmpty()) name else "$base/$name"
        }
        else -> audioFilePath
    }

    /**
     * Returns the text before the last separator of either kind. For example, "a/b\c.cue" gives
     * "a/b", and "x.cue" gives an empty string.
     */
    private fun String.parentPath(): String {
        val lastBackslash = lastIndexOf('\\')
        val lastSlash = lastIndexOf('/')
        return when {
            lastBackslash >= 0 && lastBackslash > lastSlash -> substring(0, lastBackslash)
            lastSlash >= 0 -> substring(0, lastSlash)
            else -> ""
        }
    }

    companion object {
        private const val TAG = "CueIntegrator"
    }
}
