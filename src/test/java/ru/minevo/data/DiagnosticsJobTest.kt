/*
 * Runs the diagnostics export end to end under Robolectric. It plays a minute-long silent WAV
 * through the application's EnginePlayerAdapter and opens MainActivity, then calls
 * SettingsViewModel.exportDiagnostics and reads the report that the stub MediaStore provider
 * writes under a temporary folder. The root property and the provider are set up before anything
 * is exported, and playback must report playing before export so the report shows it. idleUntil
 * pumps the main looper while polling, since the work spans the main thread and background
 * threads. tearDown destroys the player, clears the session store, removes the property and
 * deletes the folder.
 */
package ru.minevo.data

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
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
import ru.minevo.silentWav
import ru.minevo.stubs.MediaStoreDownloadsProvider
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.settings.SettingsViewModel

@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("media").toFile()
    /**
     * Cast to EnginePlayerAdapter so the test can also reach destroy and playbackSession.
     */
    private val player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java)
        .playbackController() as EnginePlayerAdapter

    @After
    fun tearDown() {
        // The player is destroyed before its session is cleared.
        player.destroy()
        // The session store is one per process: leave it as it was.
        runBlocking { player.playbackSession.clear() }
        // Removing the property keeps this folder from leaking into other tests.
        System.clearProperty(MediaStoreDownloadsProvider.ROOT_PROPERTY)
        folder.deleteRecursively()
    }

    @Test
    fun exportWritesTheEngineAndSessionReportToDownloads() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        // The root is set before the provider is registered under MediaStore.AUTHORITY, so the
        // saved report lands inside the temporary folder.
        System.setProperty(MediaStoreDownloadsProvider.ROOT_PROPERTY, folder.path)
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStore.AUTHORITY)
        val wav = File(folder, "tone.wav").apply { writeBytes(silentWav(60_000)) }
        // A one-track list started at index 0.
        player.playFromList(listOf(Track(wav.path, "Tone", "", "", 0L, Uri.fromFile(wav), null, AudioFormat.WAV)), 0)
        // Export runs only once the player state says playing.
        idleUntil { player.state.value.isPlaying }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
        settings.exportDiagnostics()
        idleUntil { settings.state.value.diagMessage != null }

        // single() also asserts that exactly one file was written to Download.
        val saved = File(folder, "Download").listFiles()!!.single()
        assertEquals("${saved.name} → Downloads", settings.state.value.diagMessage)
        // The playback, engine (a minute at 8000 Hz) and session-event sections of the playing track.
        val report = saved.readText()
        // One minute at 8000 Hz is 60 * 8000 = 480000 frames. A line passes if it equals the
        // expected text after trimming or ends with it, so indented and labelled lines both match.
        for (line in listOf("Status: playing", "Track: Tone", "Sample Rate: 8000 Hz", "Total frames: 480000", "track: Tone")) {
            assertTrue("$line in\n$report", report.lines().any { it.trim() == line || it.endsWith(line) })
        }
    }

    private fun idleUntil(done: () -> Boolean) {
        // A 60-second deadline; check throws "timed out" once it passes.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs every task queued on the main looper; the sleep then gives background
            // threads time before the condition is tested again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
