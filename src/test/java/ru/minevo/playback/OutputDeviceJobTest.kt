/*
 * Drives the whole app under Robolectric to check how the player picks audio outputs and reacts
 * when they change. setUp pauses frame callbacks and plugs in shadow wired headphones before the
 * activity starts. start() builds MainActivity and takes the application's playback controller as
 * the engine adapter, and play() queues a silent WAV from a temporary folder and waits until it
 * plays. tearDown destroys the player and clears its saved session, so later tests in the same
 * process start without it.
 */
package ru.minevo.playback

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.audioengine.OutputBackend
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.Track
import ru.minevo.silentWav
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.settings.SettingsViewModel
import ru.minevo.ui.usb.UsbDacPickerViewModel
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class OutputDeviceJobTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's shadow of the system AudioManager, through which the tests plug and unplug
     * output devices.
     */
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    private val headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    /**
     * Set only by start(), so every test has to call start() before tearDown reads it.
     */
    private lateinit var player: EnginePlayerAdapter

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        // Wired headphones are plugged in before the app starts.
        audio.addOutputDevice(headphones, false)
    }

    @After
    fun tearDown() {
        // The session is kept in a store the whole process shares: leave it as it was.
        player.destroy()
        runBlocking { player.playbackSession.clear() }
    }

    private fun start(): ViewModelProvider {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java).playbackController() as EnginePlayerAdapter
        return ViewModelProvider(activity)
    }

    /** Plays a silent 16-bit stereo WAV at 8000 Hz, twenty seconds long. */
    private fun play() {
        val file = tmp.newFile("tone.wav").apply { writeBytes(silentWav(20_000)) }
        player.playFromList(listOf(Track("tone", "tone", "", "", 20_000, Uri.fromFile(file), null, AudioFormat.WAV)), 0)
        waitUntil("playing") { player.state.value.isPlaying }
    }

    @Test
    fun onAKnownDapTheBuiltInDacRoutePlaysThroughTheDapsOwnOutput() {
        // The faked manufacturer and model make the device one the app knows as a DAP, so the
        // picker can offer its internal DAC route.
        ShadowBuild.setManufacturer("FiiO")
        ShadowBuild.setModel("M11")
        val picker = start()[UsbDacPickerViewModel::class.java]
        picker.selectInternalDacRoute()
        waitUntil("the route") { picker.state.value.dapOutput == "internal" }

        play()
        assertEquals(AudioOutputType.INTERNAL_DAC, player.state.value.audioOutputType)
        // The route chosen in the picker has to reach the engine as its DAP-native backend, not
        // only show up as the reported output type.
        assertEquals(OutputBackend.DAP_NATIVE, player.engine.getOutputBackend())
        // The settings store is one per process: leave the route as it was.
        picker.selectSystemRoute()
        waitUntil("the system route") { picker.state.value.dapOutput == "system" }
    }

    @Test
    fun removingThePlayingOutputPausesOnlyWithPauseOnDisconnect() {
        val settings = start()[SettingsViewModel::class.java]
        settings.setPauseOnDisconnect(false)
        waitUntil("the setting off") { !settings.state.value.pauseOnDisconnect }
        play()
        assertEquals(AudioOutputType.WIRED_HEADSET, player.state.value.audioOutputType)
        // Counts the session log lines for a wired headset disconnect, so each unplug can be told
        // apart from the one before.
        val disconnects = { player.sessionEventLog.snapshot().count { it.endsWith("device disconnected: WIRED_HEADSET") } }

        // Passing true makes Robolectric notify the registered device callbacks; with
        // pauseOnDisconnect off, playback goes on through the speaker.
        audio.removeOutputDevice(headphones, true)
        waitUntil("the first disconnect") { disconnects() == 1 }
        assertTrue(player.state.value.isPlaying)
        assertEquals(AudioOutputType.SPEAKER, player.state.value.audioOutputType)

        settings.setPauseOnDisconnect(true)
        waitUntil("the setting on") { settings.state.value.pauseOnDisconnect }
        audio.addOutputDevice(headphones, true)
        // The headphones must be the playing output again before the second unplug, or that unplug
        // would not remove the output in use.
        waitUntil("the headphones") { player.state.value.audioOutputType == AudioOutputType.WIRED_HEADSET }
        audio.removeOutputDevice(headphones, true)
        waitUntil("the pause") { !player.state.value.isPlaying }
        assertEquals(2, disconnects())
        // The reported state turns paused before the engine itself stops, so the engine is waited
        // for separately.
        waitUntil("the engine to pause") { !player.engine.isPlaying() }
    }
}
