package ru.minevo.ui.navigation

import android.net.Uri
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.playback.MinevoService
import ru.minevo.silentWav
import ru.minevo.ui.click
import ru.minevo.ui.labels
import ru.minevo.ui.topNodes
import ru.minevo.ui.waitUntil
import ru.minevo.ui.player.PlaybackControllerEntryPoint

@RunWith(RobolectricTestRunner::class)
class ExitJobTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun exitSavesTheSessionAndStopsTheServiceAndTheEngineBeforeTheProcessEnds() {
        // Frames follow the looper clock, so the player's endless animations can't keep an idle busy.
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java).playbackController() as EnginePlayerAdapter
        val wav = tmp.newFile("tone.wav").apply { writeBytes(silentWav(20_000)) }
        player.playFromList(listOf(Track("tone", "tone", "", "", 20_000, Uri.fromFile(wav), null, AudioFormat.WAV)), 0)
        waitUntil("the track on screen") { player.engine.isPlaying() && topNodes().any { "Pause" in it.labels() } }

        click("Exit")
        waitUntil("the exit dialog") { topNodes().any { "Stop playback and close Minevo?" in it.labels() } }
        // The dialog's Exit, already shown, is tapped with no looper idle; it runs exitApp at once. Its last
        // step, System.exit, is posted 400 ms ahead on the main looper, whose clock this test no longer moves,
        // and Robolectric drops it after the test.
        click("Exit")

        assertEquals(listOf("tone"), runBlocking { player.playbackSession.load() }!!.queue.map { it.id })
        assertFalse(player.engine.isPlaying())
        assertEquals(MinevoService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
