/*
 * Parses DIDL-Lite browse answers with DidlLiteParser.parseDidlLite. Fragments are wrapped in a
 * root element that declares the dc and upnp namespaces. The first test checks that containers
 * come back sorted by title regardless of case, with their artwork and child count, and that an
 * item's fields are read from dc and upnp elements and from res attributes. The second test checks
 * that items without a res element, or with a non-audio class, are dropped.
 */
package ru.minevo.data.dlna

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minevo.core.model.AudioFormat

@RunWith(RobolectricTestRunner::class)
class DidlLiteParserTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Entries are joined one per line inside the root element.
     */
    private fun didl(vararg entries: String) = """
        <DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/"
            xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">
        ${entries.joinToString("\n")}
        </DIDL-Lite>
    """.trimIndent()

    /**
     * Given in the order Rock, jazz; a plain code-point sort would keep Rock first because 'R'
     * sorts before 'j', so the expected jazz-first order means case is ignored.
     */
    private val containers = arrayOf(
        """<container id="64$2" parentID="64" childCount="3"><dc:title>Rock</dc:title></container>""",
        """<container id="64$1" parentID="64" childCount="5"><dc:title>jazz</dc:title>
           <upnp:albumArtURI>http://127.0.0.1:8200/AlbumArt/1.jpg</upnp:albumArtURI></container>""",
    )

    /**
     * In Kotlin a $ followed by a digit is not a template, so ids such as 64$0$1 stay literal.
     */
    private val track = """
        <item id="64$0$1" parentID="64$0" restricted="1">
          <dc:title>So What</dc:title><dc:creator>Miles Davis</dc:creator>
          <upnp:album>Kind of Blue</upnp:album><upnp:class>object.item.audioItem.musicTrack</upnp:class>
          <res size="52428800" duration="0:09:22.350" protocolInfo="http-get:*:audio/x-flac:*">http://127.0.0.1:8200/MediaItems/1.flac</res>
        </item>
    """

    @Test
    fun browseAnswerGivesSortedContainersAndAudioItems() {
        val result = DidlLiteParser.parseDidlLite(didl(*containers, track), context)

        assertEquals(listOf("jazz", "Rock"), result.containers.map { it.title })
        assertEquals("http://127.0.0.1:8200/AlbumArt/1.jpg", result.containers[0].artworkUri)
        assertEquals(5, result.containers[0].childCount)
        val item = result.items.single()
        assertEquals("64$0$1", item.id)
        assertEquals("Miles Davis", item.artist)
        assertEquals("Kind of Blue", item.album)
        assertEquals("http://127.0.0.1:8200/MediaItems/1.flac", item.resUrl)
        assertEquals("audio/x-flac", item.mimeType)
        // 0:09:22.350 is 9*60+22 = 562 s plus 350 ms, giving 562350.
        assertEquals(562_350L, item.durationMs)
        assertEquals(52_428_800L, item.sizeBytes)
        assertEquals(AudioFormat.FLAC, item.audioFormat)
        // Here 3 equals the two containers plus the one item.
        assertEquals(3, result.totalMatches)
    }

    @Test
    fun itemWithoutResourceOrAudioClassIsSkipped() {
        // A music track class without any res element.
        val noRes = """<item id="64$0$2" parentID="64$0"><dc:title>Broken</dc:title>
            <upnp:class>object.item.audioItem.musicTrack</upnp:class></item>"""
        // It has a res element, but its class is imageItem rather than audioItem.
        val photo = """<item id="64$0$3" parentID="64$0"><dc:title>Cover</dc:title>
            <upnp:class>object.item.imageItem.photo</upnp:class>
            <res protocolInfo="http-get:*:image/jpeg:*">http://127.0.0.1:8200/1.jpg</res></item>"""

        val result = DidlLiteParser.parseDidlLite(didl(noRes, track, photo), context)

        // Only the valid track survives, even though it sits between the two rejected items.
        assertEquals(listOf("So What"), result.items.map { it.title })
    }
}
