/*
 * Runs the real main activity and the app-wide player under Robolectric to check the home screen.
 * Tests play queues of temp WAV tracks through the shared EnginePlayerAdapter and find nodes by
 * text or content description with the ui helpers. One taps a queue row and checks which track
 * plays. One leaves home by three ways and returns through the Home tab. One opens the full player
 * and swipes it closed. The player is looked up lazily and, after each test, destroyed and its
 * stored session cleared.
 */
package ru.minevo.ui.home

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import ru.minevo.MainActivity
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.silentWav
import ru.minevo.ui.click
import ru.minevo.ui.clickable
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.resumeComposeFrames
import ru.minevo.ui.semanticsNodes
import ru.minevo.ui.showsText
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val tmp = TemporaryFolder()

    // The one player, looked up once the activity has started it.
    private val playback by lazy {
        // tearDown reads this too, so the lookup happens even in a test that never played
        // anything.
        EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), PlaybackControllerEntryPoint::class.java).playbackController() as EnginePlayerAdapter
    }

    @Before
    fun setUp() {
        // Frames follow the looper clock, so the player's endless animations can't keep an idle busy.
        ShadowChoreographer.setPaused(true)
        resumeComposeFrames()
    }

    @After
    fun tearDown() {
        // The session is kept in a store the whole process shares: the next test starts with nothing played.
        playback.destroy()
        runBlocking { playback.playbackSession.clear() }
    }

    /**
     * Each track is 30 s long in its data and its file, so a queue of n tracks totals n × 0:30 on
     * home.
     */
    private fun track(title: String) = Track(
        id = title, title = title, artist = "", album = "", durationMs = 30_000,
        uri = Uri.fromFile(tmp.newFile("$title.wav").apply { writeBytes(silentWav(30_000)) }),
        artworkUri = null, format = AudioFormat.WAV,
    )

    /** A finger drawn down the middle of the screen over half its height, a move every 16 ms. */
    private fun MainActivity.swipeDown() {
        val root = window.decorView
        val down = SystemClock.uptimeMillis()
        // Eleven events: DOWN at i = 0, UP at i = 10, moves between.
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // The down time stays fixed as the gesture's start while the event time advances; y
            // runs from 0.25 to 0.75 of the height in 0.05 steps.
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, root.width / 2f, root.height * (0.25f + i * 0.05f), 0))
            // Advancing the main looper 16 ms between events spaces the moves out in time and lets
            // frames run.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun homeShowsTheQueueAndTappingARowPlaysThatTrack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Library entry marks that home is showing.
        waitUntil("home shows the empty queue") { activity.clickable("Library") != null }

        // Starts from index 2, so Gamma plays before any row is tapped.
        playback.playFromList(listOf(track("Alpha"), track("Beta"), track("Gamma")), 2)
        waitUntil("the queue is on home") {
            // "3 · 1:30" is three tracks of 0:30 each.
            activity.clickable("Alpha") != null && activity.showsText("3 · 1:30")
        }
        waitUntil("Gamma plays") { playback.state.value.isPlaying }

        // Tapping a row is expected to jump to that track, index 0, without reordering the queue.
        activity.clickable("Alpha")!!.click()
        waitUntil("Alpha plays") { playback.state.value.currentTrack?.title == "Alpha" && playback.state.value.isPlaying }
        assertEquals(0, playback.state.value.currentIndex)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), playback.state.value.queue.map { it.title })
        playback.playPause()
        waitUntil("the pause") { !playback.state.value.isPlaying }
    }

    @Test
    fun theHomeTabShowsALiveHomeAfterTheLibraryTabOrATilesScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = { activity.clickable("Library") != null }
        waitUntil("home") { home() }
        // Library is found by its content description, Settings and Favourites by their text.
        val ways = listOf("Library" to SemanticsProperties.ContentDescription, "Settings" to SemanticsProperties.Text, "Favourites" to SemanticsProperties.Text)
        for ((i, way) in ways.withIndex()) {
            activity.clickable(way.first, way.second)!!.click()
            waitUntil("${way.first}'s screen") { !home() }
            activity.clickable("Home", SemanticsProperties.ContentDescription)!!.click()
            waitUntil("home from its tab after ${way.first}") { home() }
            // A queue played now, one track longer each time, shows on this home.
            playback.playFromList((0..i).map { track("${way.first} $it") }, 0)
            val summary = listOf("1 · 0:30", "2 · 1:00", "3 · 1:30")[i]
            waitUntil("the queue after ${way.first} on home") { activity.showsText(summary) }
        }
    }

    @Test
    fun aSwipeDownCollapsesTheExpandedPlayer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val miniPlayer = { activity.clickable("Nothing playing") }
        // The start settles (its splash alone keeps 500 ms) before the mini player is tapped.
        waitUntil("the mini player") { SystemClock.uptimeMillis() > 1_000 && miniPlayer() != null }
        miniPlayer()!!.click()
        waitUntil("the player slid in") {
            activity.semanticsNodes().any { node ->
                "Sleep timer" in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && node.boundsInRoot.top < 50
            }
        }
        activity.swipeDown()
        // The mini player being tappable again shows the expanded player has collapsed.
        waitUntil("the mini player after the swipe") { miniPlayer() != null }
    }
}
