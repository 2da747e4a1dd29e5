/*
 * Tests DLNA discovery, browsing, favourites and playback through the full app under Robolectric,
 * and a range read against a server that ignores ranges. The first test starts an in-process UPnP
 * responder with one container and one WAV item. It steers the app's SSDP search through a system
 * property, first to a socket that never answers and then to the responder. The second test uses
 * the JDK's HttpServer, which answers every request with the whole file.
 */
package ru.minevo.ui.dlna

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.sun.net.httpserver.HttpServer
import dagger.hilt.android.EntryPointAccessors
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.data.dlna.DlnaRangeReader
import ru.minevo.data.dlna.UpnpResponder
import ru.minevo.silentWav
import ru.minevo.ui.R
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.clickable
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class DlnaJobTest {

    /** Takes the M-SEARCH and never answers. */
    private val silent = DatagramSocket(0, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        System.clearProperty(SSDP)
        silent.close()
    }

    /**
     * Wraps the DIDL-Lite in a Result element with its markup escaped as entities, as a
     * ContentDirectory Browse response carries the DIDL as escaped text.
     */
    private fun didl(entry: String) = "<Result>" + ("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
        "$entry</DIDL-Lite>").replace("<", "&lt;").replace(">", "&gt;") + "</Result>"

    @Test
    fun aServerIsFoundBrowsedIntoAndItsItemPlays() {
        // The handler tells requests apart by their body: a browse of ObjectID 0 gets the one
        // container, and any other browse gets the music item whose res points at the served WAV.
        val server = UpnpResponder(
            "urn:schemas-upnp-org:device:MediaServer:1", "Test Server",
            listOf("urn:schemas-upnp-org:service:ContentDirectory:1"), mapOf("/1.wav" to silentWav(1500)),
        ) { body ->
            if ("<ObjectID>0<" in body) didl("<container id=\"1\" parentID=\"0\"><dc:title>Album</dc:title></container>")
            else didl("<item id=\"1/1\" parentID=\"1\"><dc:title>Night</dc:title><upnp:class>object.item.audioItem.musicTrack" +
                "</upnp:class><res protocolInfo=\"http-get:*:audio/wav:*\">$base/1.wav</res></item>")
        }
        // use closes the responder when the block ends, even when an assertion fails.
        server.use {
            System.setProperty(SSDP, "127.0.0.1:${silent.localPort}")
            // The activity's extras are its ViewModels' saved state: the browser gets the udn as its route gives it.
            val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("udn", server.udn)).setup().get()
            val models = ViewModelProvider(activity)
            val dlna = models[DlnaViewModel::class.java]
            activity.lifecycleScope.launch { dlna.uiState.collect {} }
            // Waiting for the search to start first keeps the next wait from passing on the idle
            // state before the round begins.
            waitUntil("the search") { dlna.uiState.value.isSearching }
            // A search round that nobody answers ends with no servers, which offers the retry.
            waitUntil("the end of the round") { !dlna.uiState.value.isSearching }
            // A round with no answers has to leave the state equal to a fresh default, with no
            // devices.
            assertEquals(DlnaUiState(), dlna.uiState.value)
            System.setProperty(SSDP, server.ssdpAddress)
            // The property now names the responder, so the next round reaches it.
            dlna.retry()
            waitUntil("the server") { dlna.uiState.value.hasBrowsable }
            assertEquals(listOf("Test Server"), dlna.uiState.value.devices.map { it.friendlyName })

            val browser = models[DlnaBrowserViewModel::class.java]
            activity.lifecycleScope.launch { browser.uiState.collect {} }
            // The browser opens the server named by the udn extra and lists the root, which holds
            // the one container.
            waitUntil("the container") { browser.uiState.value.containers.isNotEmpty() }
            browser.openFolder(browser.uiState.value.containers.single())
            waitUntil("the container's item") { browser.uiState.value.items.isNotEmpty() }
            val item = browser.uiState.value.items.single()
            assertEquals("Night", item.title)

            // A favourite item shows as one on the screen, so a second tap is not taken for adding it.
            activity.setContent { DlnaBrowserScreen(server.udn, {}, browser) }
            // Toggling after the screen is set lets the wait below see the remove-favourite action
            // appear.
            browser.toggleTrackFavorite(item)
            val removeLabel = activity.getString(R.string.dlna_browser_remove_favorite)
            waitUntil("the item shown as favourite") {
                activity.clickable(removeLabel, SemanticsProperties.ContentDescription) != null
            }

            // The 1500 ms WAV has to reach the shared playback controller and report that
            // duration.
            browser.playItem(item)
            val player = EntryPointAccessors.fromApplication(activity, PlaybackControllerEntryPoint::class.java).playbackController()
            waitUntil("the item playing") { player.state.value.isPlaying && player.state.value.durationMs > 0 }
            assertEquals("Night", player.state.value.currentTrack?.title)
            assertEquals(1500L, player.state.value.durationMs)
        }
    }

    @Test
    fun aServerThatAnswersARangeWithTheWholeFileStillGivesTheBytesAtTheOffset() {
        val file = ByteArray(4000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/1.wav") { ex ->
            ex.sendResponseHeaders(200, file.size.toLong())
            ex.responseBody.use { it.write(file) }
        }
        server.start()
        try {
            val reader = DlnaRangeReader("http://127.0.0.1:${server.address.port}/1.wav", OkHttpClient())
            val out = ByteArray(10)
            // The reader has to skip the first 3000 bytes itself and fill exactly the 10 asked
            // for.
            assertEquals(10, reader.readRange(3000, 10, out))
            assertArrayEquals(file.copyOfRange(3000, 3010), out)
            reader.close()
        } finally {
            server.stop(0)
        }
    }

    private companion object {
        const val SSDP = "minevo.ssdp.address"
    }
}
