package ru.minevo.ui.home

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import ru.minevo.MainActivity
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.ui.player.PlaybackControllerEntryPoint

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** A silent 16-bit stereo WAV at 8000 Hz, [ms] long. */
    private fun wav(name: String, ms: Int): File {
        val data = 8000 * 4 * ms / 1000
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(8000).putInt(8000 * 4)
            .putShort(4).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        return tmp.newFile(name).apply { writeBytes(b.array()) }
    }

    private fun track(title: String) = Track(
        id = title, title = title, artist = "", album = "", durationMs = 30_000,
        uri = Uri.fromFile(wav("$title.wav", 30_000)), artworkUri = null, format = AudioFormat.WAV,
    )

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun semantics(view: View): List<SemanticsNode> = when (view) {
        is RootForTest -> generateSequence(listOf(view.semanticsOwner.rootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().toList()
        is ViewGroup -> (0 until view.childCount).flatMap { semantics(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The clickable node whose merged text includes [text]. */
    private fun MainActivity.clickable(text: String) = semantics(window.decorView).firstOrNull { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    @Test
    fun homeShowsTheQueueAndTappingARowPlaysThatTrack() {
        // Frames follow the looper clock, so the player's endless animations can't keep an idle busy.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val playback = EntryPointAccessors.fromApplication(activity, PlaybackControllerEntryPoint::class.java)
            .playbackController()
        waitUntil("home shows the empty queue") { activity.clickable("Library") != null }

        playback.playFromList(listOf(track("Alpha"), track("Beta"), track("Gamma")), 2)
        waitUntil("the queue is on home") {
            activity.clickable("Alpha") != null && semantics(activity.window.decorView).any { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "3 · 1:30" }
            }
        }
        waitUntil("Gamma plays") { playback.state.value.isPlaying }

        activity.clickable("Alpha")!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil("Alpha plays") { playback.state.value.currentTrack?.title == "Alpha" && playback.state.value.isPlaying }
        assertEquals(0, playback.state.value.currentIndex)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), playback.state.value.queue.map { it.title })
        playback.playPause()
        waitUntil("the pause") { !playback.state.value.isPlaying }
    }
}
