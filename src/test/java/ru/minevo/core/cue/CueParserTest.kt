/*
 * Runs a Cyrillic two-track cue sheet through CueParser.decode and then CueParser.parse with a
 * base folder. The first test checks windows-1251 decoding, resolving FILE against the folder,
 * titles, performers, and offsets and durations from INDEX times. The second test strips a track
 * title and prepends a UTF-8 byte order mark.
 */
package ru.minevo.core.cue

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CueParserTest {

    private val sheet = """
        PERFORMER "Кино"
        TITLE "Группа крови"
        FILE "album.flac" WAVE
          TRACK 01 AUDIO
            TITLE "Группа крови"
            INDEX 01 00:00:00
          TRACK 02 AUDIO
            TITLE "Закрой за мной дверь"
            PERFORMER "Виктор Цой"
            INDEX 01 04:46:37
    """.trimIndent()

    @Test
    fun windows1251SheetGivesTwoTracksWithTheirTimes() {
        // The sheet is encoded as windows-1251 so that decode has to detect that charset; the !!
        // fails the test if parse returns null.
        val parsed = CueParser.parse(CueParser.decode(sheet.toByteArray(charset("windows-1251"))), "/music/kino")!!

        assertEquals("/music/kino/album.flac", parsed.audioFilePath)
        assertEquals("Группа крови", parsed.albumTitle)
        assertEquals(listOf("Группа крови", "Закрой за мной дверь"), parsed.tracks.map { it.title })
        // Track 1 has no PERFORMER of its own, so it takes the sheet-level one.
        assertEquals(listOf("Кино", "Виктор Цой"), parsed.tracks.map { it.performer })
        // INDEX is minutes:seconds:frames at 75 frames per second. For 04:46:37 that is 4*60+46 =
        // 286 s plus 37/75 s = 493 ms, giving 286493.
        assertEquals(listOf(0L, 286_493L), parsed.tracks.map { it.offsetMs })
        // The first track ends where the second starts; the last one's end is the file's.
        assertEquals(listOf(286_493L, 0L), parsed.tracks.map { it.durationMs })
    }

    @Test
    fun bomAndMissingTitleAreTolerated() {
        // After trimIndent the track-level TITLE lines keep a 4-space indent, so this removes only
        // the second track's title.
        val text = sheet.replace("    TITLE \"Закрой за мной дверь\"\n", "")
        // EF BB BF is the UTF-8 byte order mark, placed ahead of UTF-8 text.
        val bytes = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray()
        val parsed = CueParser.parse(CueParser.decode(bytes), "/music/kino")!!

        assertEquals("Кино", parsed.albumPerformer)
        // The untitled track is named by its position in the sheet.
        assertEquals(listOf("Группа крови", "Track 2"), parsed.tracks.map { it.title })
        assertEquals(286_493L, parsed.tracks[1].offsetMs)
    }
}
