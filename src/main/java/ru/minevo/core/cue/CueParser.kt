/*
 * Turns a CUE sheet into a CueSheet in two steps: decode picks a charset for the raw bytes, and
 * parse walks the text line by line as a small state machine. Album TITLE and PERFORMER are
 * collected until the first TRACK line. After that, per-track fields build up in local variables
 * and are flushed into a CueTrackInfo when the next TRACK line or the end of input arrives. A
 * final pass fills durations from the offsets of neighbouring tracks that share a file.
 */
package ru.minevo.core.cue

import ru.minevo.core.model.CueSheet
import ru.minevo.core.model.CueTrackInfo
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** Парсер CUE-листов (автоопределение UTF-8 / WINDOWS-1251). */
object CueParser {
    /**
     * This is null when the runtime has no windows-1251 charset, and decode then falls back to
     * ISO-8859-1.
     */
    private val WINDOWS_1251: Charset? = try { Charset.forName("windows-1251") } catch (_: Exception) { null }

    /**
     * The match is greedy from the first quote to the last, and either quote kind may open or
     * close it, so an apostrophe inside "Don't Stop" survives.
     */
    private val QUOTED = Regex("""["'](.*)["']""")
    /**
     * The lazy path group stops before the last whitespace-separated word (the file type), so
     * `FILE "My Album.flac" WAVE` keeps the quoted path with its space.
     */
    private val FILE_RE = Regex("""^FILE\s+(.+?)\s+\w+$""", RegexOption.IGNORE_CASE)
    private val TRACK_RE = Regex("""^TRACK\s+(\d+)\s+(\S+)$""", RegexOption.IGNORE_CASE)
    /**
     * Only INDEX 01 matches, and the match is case-sensitive. Lines such as INDEX 00 pregaps match
     * no pattern and are ignored.
     */
    private val INDEX_RE = Regex("""^INDEX\s+01\s+(\d{1,3}):(\d{2}):(\d{2})$""")
    private val TITLE_RE = Regex("""^TITLE\s+(.+)$""", RegexOption.IGNORE_CASE)
    private val PERFORMER_RE = Regex("""^PERFORMER\s+(.+)$""", RegexOption.IGNORE_CASE)

    /** Декодировать сырые байты CUE-файла в строку. BOM → strict UTF-8 → WINDOWS-1251 → latin-1 fallback. */
    fun decode(bytes: ByteArray): String {
        // UTF-8 BOM → strip, decode.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        // The strict decoder reports any malformed or unmappable sequence as an exception, which
        // leaves this null so decoding falls through to the single-byte charset.
        var strictUtf8: String? = null
        try {
            strictUtf8 = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) { /* fall through */ }
        if (strictUtf8 != null) return strictUtf8

        val cp1251 = WINDOWS_1251 ?: Charsets.ISO_8859_1
        return String(bytes, cp1251)
    }

    /**
     * Returns null when no AUDIO track gets an INDEX 01 offset, or when no FILE line is present.
     */
    fun parse(cueText: String, sourceDir: String): CueSheet? {
        val lines = cueText.removePrefix("\uFEFF").lines()
        if (lines.isEmpty()) return null

        var audioFilePath: String? = null
        var albumTitle = ""
        var albumPerformer = ""
        val tracks = ArrayList<CueTrackInfo>()

        var currentTrackNumber = 0
        var currentTrackTitle = ""
        var currentTrackPerformer = ""
        // A value of -1 means no INDEX 01 has been seen yet, and a track still at -1 is dropped
        // when it is flushed.
        var currentOffsetMs = -1L
        var currentTrackFile: String? = null
        // After a non-AUDIO TRACK, this flag keeps that track's TITLE and PERFORMER from
        // overwriting the album values.
        var inDataTrack = false

        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isBlank()) continue
            if (trimmed.startsWith("REM", ignoreCase = true)) continue

            // TITLE/PERFORMER до первого трека относятся к альбому.
            if (currentTrackNumber == 0 && !inDataTrack) {
                TITLE_RE.find(trimmed)?.let {
                    val v = unquote(it.groupValues[1])
                    // A blank value keeps the earlier album title instead of clearing it.
                    albumTitle = if (v.isBlank()) albumTitle else v
                    continue
                }
                PERFORMER_RE.find(trimmed)?.let {
                    val v = unquote(it.groupValues[1])
                    albumPerformer = if (v.isBlank()) albumPerformer else v
                    continue
                }
            }

            FILE_RE.find(trimmed)?.let {
                // Each FILE line replaces the path. Tracks opened later capture it when their
                // TRACK line is read, and the last FILE seen becomes the sheet's audioFilePath.
                audioFilePath = resolveFilePath(unquote(it.groupValues[1]), sourceDir)
                continue
            }

            TRACK_RE.find(trimmed)?.let {
                // Финализировать предыдущий трек.
                if (currentTrackNumber > 0 && currentOffsetMs >= 0) {
                    tracks.add(
                        CueTrackInfo(
                            index = currentTrackNumber,
                            title = currentTrackTitle.ifBlank { "Track $currentTrackNumber" },
                            performer = currentTrackPerformer.ifBlank { albumPerformer },
                            offsetMs = currentOffsetMs,
                            durationMs = 0L,
                            audioFilePath = currentTrackFile.orEmpty(),
                        ),
                    )
                }
                val trackType = it.groupValues[2].uppercase()
                if (trackType == "AUDIO") {
                    currentTrackNumber = it.groupValues[1].toInt()
                    currentTrackTitle = ""
                    currentTrackPerformer = ""
                    currentOffsetMs = -1L
                    currentTrackFile = audioFilePath
                    inDataTrack = false
                } else {
                    // Setting the number to 0 makes the following TITLE, PERFORMER and INDEX lines
                    // attach to no track until the next TRACK line.
                    currentTrackNumber = 0
                    currentTrackTitle = ""
                    currentTrackPerformer = ""
                    currentOffsetMs = -1L
                    currentTrackFile = null
                    inDataTrack = true
                }
                continue
            }

            if (currentTrackNumber > 0) {
                TITLE_RE.find(trimmed)?.let {
                    currentTrackTitle = unquote(it.groupValues[1])
                    continue
                }
                PERFORMER_RE.find(trimmed)?.let {
                    currentTrackPerformer = unquote(it.groupValues[1])
                    continue
                }
            }

            INDEX_RE.find(trimmed)?.let {
                if (currentTrackNumber > 0) {
                    val mm = it.groupValues[1].toInt()
                    val ss = it.groupValues[2].toInt()
                    val ff = it.groupValues[3].toInt()
                    // A frame is 1/75 s and the integer division truncates. For example, 03:25:40
                    // gives 180000 + 25000 + 533 = 205533 ms.
                    currentOffsetMs = mm * 60_000L + ss * 1000L + ff * 1000L / 75L
                }
                continue
            }
        }

        // Финализировать последний трек.
        if (currentTrackNumber > 0 && currentOffsetMs >= 0) {
            tracks.add(
                CueTrackInfo(
                    index = currentTrackNumber,
                    title = currentTrackTitle.ifBlank { "Track $currentTrackNumber" },
                    performer = currentTrackPerformer.ifBlank { albumPerformer },
                    offsetMs = currentOffsetMs,
                    durationMs = 0L,
                    audioFilePath = currentTrackFile.orEmpty(),
                ),
            )
        }

        if (tracks.isEmpty()) return null

        // durationMs для не-последних треков = смещение следующего - своё, когда оба трека
        // в одном общем аудио-файле.
        for (i in 0 until tracks.lastIndex) {
            if (tracks[i].audioFilePath == tracks[i + 1].audioFilePath) {
                val dur = tracks[i + 1].offsetMs - tracks[i].offsetMs
                if (dur > 0) tracks[i] = tracks[i].copy(durationMs = dur)
            }
        }

        val path = audioFilePath ?: return null
        return CueSheet(
            cueFilePath = sourceDir,
            audioFilePath = path,
            albumTitle = albumTitle,
            albumPerformer = albumPerformer,
            tracks = tracks,
        )
    }

    private fun unquote(s: String): String {
        val m = QUOTED.find(s.trim())
        // Text without quotes is returned trimmed.
        return if (m != null) m.groupValues[1].trim() else s.trim()
    }

    /**
     * Drive-letter, UNC and POSIX absolute paths are returned unchanged. Only relative paths are
     * joined to sourceDir.
     */
    private fun resolveFilePath(rawPath: String, sourceDir: String): String = when {
        rawPath.isEmpty() -> rawPath
        // Windows-путь с буквой диска.
        rawPath.length >= 2 && rawPath[1] == ':' -> rawPath
        // Windows UNC путь.
        rawPath.startsWith("\\\\") || rawPath.startsWith("//") -> rawPath
        // POSIX absolute.
        rawPath.startsWith("/") -> rawPath
        else -> {
            // Относительный путь: склеиваем с sourceDir тем же разделителем, что в нём.
            val base = sourceDir.trimEnd('\\', '/')
            // The separator follows sourceDir, so "C:\Music\" with "a.flac" gives
            // "C:\Music\a.flac", while "/sdcard/m/" gives "/sdcard/m/a.flac".
            if (base.isEmpty()) rawPath else "$base${if (base.contains('\\')) '\\' else '/'}$rawPath"
        }
    }
}
