package ru.minevo.ui.wifi

import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.data.dlna.UpnpResponder
import ru.minevo.silentWav
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class CastingJobTest {

    @After
    fun tearDown() {
        System.clearProperty("minevo.ssdp.address")
    }

    @Test
    fun aPlayingTrackGoesToTheRendererThroughTheProxyPausesThereAndStopsOnDisconnect() {
        val bytes = silentWav(5000)
        val file = File.createTempFile("Morning", ".wav").apply { writeBytes(bytes); deleteOnExit() }
        UpnpResponder(
            "urn:schemas-upnp-org:device:MediaRenderer:1", "Test Renderer",
            listOf("urn:schemas-upnp-org:service:AVTransport:1"),
        ).use { renderer ->
            System.setProperty("minevo.ssdp.address", renderer.ssdpAddress)
            // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
            ShadowChoreographer.setPaused(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val wifi = ViewModelProvider(activity)[WifiViewModel::class.java]
            waitUntil("the renderer") { wifi.state.value.devices.singleOrNull()?.name == "Test Renderer" }
            val player = EntryPointAccessors.fromApplication(activity, PlaybackControllerEntryPoint::class.java).playbackController()
            player.playFromList(listOf(Track(id = "1", title = "Morning", artist = "", album = "", durationMs = 5000,
                uri = Uri.fromFile(file), artworkUri = null, format = AudioFormat.WAV)), 0)
            waitUntil("the track") { player.state.value.isPlaying }
            wifi.connect(wifi.state.value.devices.single())
            val sent = { action: String -> renderer.actions.firstOrNull { it.startsWith("$action ") } }
            waitUntil("the track sent") { sent("SetAVTransportURI") != null }
            val url = Regex("<CurrentURI>(.*?)</CurrentURI>").find(sent("SetAVTransportURI")!!)!!.groupValues[1]
            assertEquals("/audio", URL(url).path)
            assertArrayEquals(bytes, URL(url).readBytes())

            player.playPause()
            waitUntil("the pause") { sent("Pause") != null }
            wifi.disconnect()
            waitUntil("the stop") { sent("Stop") != null }
        }
    }
}
