/*
 * Runs the app end to end under Robolectric to check queue playback from a SAF folder holding two
 * silent WAVs of 2500 and 2000 ms. setUp registers a local documents provider over the folder,
 * takes the shared playback controller, lets any session saved by another test land, and resets
 * repeat and shuffle. tearDown destroys the player, clears the session and deletes the source that
 * playFolder added. playFolder goes through the source picker and file browser, so each test
 * starts with a two-track queue playing at index 0, and await pumps the main looper in real time
 * until a state predicate holds.
 */
package ru.minevo.playback

import android.os.Looper
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import ru.minevo.DaggerMinevoApp_HiltComponents_SingletonC
import ru.minevo.MainActivity
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.Track
import ru.minevo.silentWav
import ru.minevo.stubs.LocalFolderDocumentsProvider
import ru.minevo.ui.filebrowser.BrowserEntry
import ru.minevo.ui.filebrowser.FileBrowserViewModel
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.source.SourcePickerViewModel

@RunWith(RobolectricTestRunner::class)
class PlayerJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("album").toFile()
    private lateinit var player: EnginePlayerAdapter
    private lateinit var picker: SourcePickerViewModel
    private lateinit var sourceId: String

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        File(folder, "01 First.wav").writeBytes(silentWav(FIRST_MS))
        File(folder, "02 Second.wav").writeBytes(silentWav(SECOND_MS))
        System.setProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY, folder.path)
        ShadowContentResolver.registerProviderInternal(AUTHORITY, LocalFolderDocumentsProvider.attach(app, AUTHORITY))
        player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java)
            .playbackController() as EnginePlayerAdapter
        // The session store's DataStore is one per process, so a session another test saved comes back in
        // this app: let it land, then start from the default order.
        runBlocking { player.playbackSession.load() }?.let { await("an earlier session") { it.currentTrack != null } }
        // cycleRepeatMode steps through the modes in turn, so looping until OFF works from any
        // mode; the tests below see OFF, then ONE, then ALL.
        while (player.state.value.repeatMode != RepeatMode.OFF) player.cycleRepeatMode()
        if (player.state.value.shuffleEnabled) player.toggleShuffle()
    }

    @After
    fun tearDown() {
        player.destroy()
        // The session and the sources are kept in stores the whole process shares: leave them as they were.
        runBlocking { player.playbackSession.clear() }
        // sourceId is set only once playFolder got as far as saving the source, so a test that
        // failed earlier has no source to delete.
        if (::sourceId.isInitialized) {
            picker.deleteSource(sourceId)
            idleUntil("the source deleted") { picker.uiState.value.savedSources.none { it.config.id == sourceId } }
        }
        System.clearProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY)
        folder.deleteRecursively()
    }

    /** Runs the main looper, its clock kept up with the real one, until [done] holds for [p]'s state. */
    private fun await(what: String, p: EnginePlayerAdapter = player, done: (PlaybackState) -> Boolean): PlaybackState {
        // One minute of wall-clock time; when it runs out, the check reports the last state seen.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // Each pass moves the looper's clock on by 10 ms and then sleeps 10 ms, so scheduled
            // work and real playback threads advance at about the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            val s = p.state.value
            if (done(s)) return s
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: $s" }
            Thread.sleep(10)
        }
    }

    private fun idleUntil(what: String, done: () -> Boolean) = await(what) { done() }

    /** Adds the folder as a SAF source and plays its first track, as the source picker and file browser do. */
    private fun playFolder(): List<Track> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val models = ViewModelProvider(activity)
        picker = models[SourcePickerViewModel::class.java]
        val browser = models[FileBrowserViewModel::class.java]
        // Collecting keeps both models' state flows live while the test polls their values.
        activity.lifecycleScope.launch { picker.uiState.collect {} }
        activity.lifecycleScope.launch { browser.uiState.collect {} }
        val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID)
        picker.addSafSource(tree)
        idleUntil("the source") { (picker.uiState.value.lastSource?.config as? MusicSourceConfig.Saf)?.treeUri == tree.toString() }
        sourceId = picker.uiState.value.lastSource!!.config.id
        browser.setSource(sourceId)
        // The folder holds the two WAVs and nothing else, so two entries means the listing has
        // been read.
        idleUntil("the listing") { browser.uiState.value.entries.size == 2 }
        browser.play((browser.uiState.value.entries.first() as BrowserEntry.File).audio)
        // durationMs > 0 waits for the engine to have opened the file, not only for the queue to
        // be set.
        val queue = await("the first track") { it.isPlaying && it.currentIndex == 0 && it.durationMs > 0 }.queue
        assertEquals(listOf("01 First", "02 Second"), queue.map { it.title })
        return queue
    }

    @Test
    fun aFolderPlaysAsAQueueThatPausesSeeksAndMovesOnByItself() {
        val queue = playFolder()
        assertEquals(FIRST_MS.toLong(), player.state.value.durationMs)
        await("the position to move") { it.positionMs > 0 }

        player.playPause()
        await("the pause") { !it.isPlaying }
        idleUntil("the engine to pause") { !player.engine.isPlaying() }
        // With the engine paused, its position has to stay put over 300 ms of real time.
        val pausedAt = player.engine.getPositionMs()
        Thread.sleep(300)
        assertEquals(pausedAt, player.engine.getPositionMs())

        player.seekTo(SEEK_MS)
        // SEEK_MS is 1500, which is 1000 ms before the end of the 2500 ms first track, so after
        // the resume the track runs out and moves on by itself within about a second.
        idleUntil("the seek") { player.engine.getPositionMs() == SEEK_MS }
        assertEquals(SEEK_MS, player.state.value.positionMs)
        player.playPause()
        idleUntil("the resume") { player.engine.isPlaying() }
        assertTrue(player.engine.getPositionMs() >= SEEK_MS)

        val second = await("the second track") { it.isPlaying && it.currentIndex == 1 }
        assertEquals(queue[1].sourcePath, second.currentTrack?.sourcePath)
        assertEquals(SECOND_MS.toLong(), second.durationMs)
    }

    @Test
    fun nextShuffleAndRepeatChangeTheOrder() {
        val queue = playFolder()
        // Without repeat, stepping past either end of the queue leaves it where it is.
        player.previous()
        player.next()
        assertEquals(1, player.state.value.currentIndex)
        await("next") { it.isPlaying && it.currentIndex == 1 && it.durationMs == SECOND_MS.toLong() }
        // With repeat off, this next() at the last of two tracks keeps index 1, and the shuffle
        // checks below start from there.
        player.next()

        player.toggleShuffle()
        var s = player.state.value
        assertTrue(s.shuffleEnabled)
        // The current track is moved to the front, so with two tracks shuffle reverses the order
        // whatever the random draw.
        assertEquals(listOf(queue[1], queue[0]).map { it.sourcePath }, s.queue.map { it.sourcePath })
        assertEquals(0, s.currentIndex)
        player.toggleShuffle()
        s = player.state.value
        assertEquals(queue.map { it.sourcePath }, s.queue.map { it.sourcePath })
        assertEquals(1, s.currentIndex)

        player.cycleRepeatMode()
        assertEquals(RepeatMode.ONE, player.state.value.repeatMode)
        // Seeking to 1700 ms leaves 300 ms of the 2000 ms track; under repeat ONE its end restarts
        // the same track, seen as the position falling back below 1700.
        player.seekTo(SECOND_MS - 300L)
        idleUntil("the seek") { player.engine.getPositionMs() >= SECOND_MS - 300L }
        idleUntil("the replay") { player.engine.isPlaying() && player.engine.getPositionMs() < SECOND_MS - 300L }
        assertEquals(1, player.state.value.currentIndex)

        player.cycleRepeatMode()
        assertEquals(RepeatMode.ALL, player.state.value.repeatMode)
        player.seekTo(SECOND_MS - 300L)
        await("the wrap to the first track") { it.isPlaying && it.currentIndex == 0 && it.durationMs == FIRST_MS.toLong() }
    }

    @Test
    fun aChangedOrderDropsTheTrackPreloadedForTheOldOne() {
        val queue = playFolder()
        player.next()
        await("next") { it.isPlaying && it.currentIndex == 1 }
        player.cycleRepeatMode()
        player.cycleRepeatMode()
        // Under repeat ALL at the last track, the track preloaded for gapless playback is index 0.
        idleUntil("the first track preloaded to wrap around") { player.gaplessNextIndex == 0 }

        // With two tracks, shuffling swaps them, so a preloaded index 0 now names the playing
        // track; the next track has to be the first file, at index 1.
        player.toggleShuffle()
        player.seekTo(SECOND_MS - 300L)
        var s = await("the track after the second") { it.durationMs == FIRST_MS.toLong() }
        assertEquals(1, s.currentIndex)
        assertEquals(queue[0].sourcePath, s.currentTrack?.sourcePath)

        idleUntil("the second track preloaded to wrap around") { player.gaplessNextIndex == 0 }
        // ALL cycles to OFF, so the end of this track has to stop playback at index 1 instead of
        // playing the preloaded track.
        player.cycleRepeatMode()
        player.seekTo(FIRST_MS - 300L)
        s = await("the end of the queue") { !it.isPlaying || it.currentIndex != 1 }
        assertFalse(s.isPlaying)
        assertEquals(1, s.currentIndex)
        assertEquals(queue[0].sourcePath, s.currentTrack?.sourcePath)
    }

    @Test
    fun theSavedSessionComesBackWhenANewComponentIsBuilt() {
        val queue = playFolder()
        player.next()
        await("next") { it.isPlaying && it.currentIndex == 1 && it.positionMs > 0 }
        player.playPause()
        val paused = await("the pause") { !it.isPlaying }
        // The session is saved asynchronously; waiting until the saved position matches the paused
        // one makes the restore below see it.
        idleUntil("the save") { runBlocking { player.playbackSession.load() }?.positionMs == paused.positionMs }

        // DataStore refuses the new component's settings stores their files while this process holds the
        // first component's, so it restores the session but cannot load its track into the engine.
        val restored = (DaggerMinevoApp_HiltComponents_SingletonC(app) as PlaybackControllerEntryPoint)
            .playbackController() as EnginePlayerAdapter
        // The new component builds its own controller, which restores the queue, index and
        // position from the saved session and stays paused.
        val s = await("the restored session", restored) { it.currentTrack != null }
        assertEquals(queue.map { it.sourcePath }, s.queue.map { it.sourcePath })
        assertEquals(1, s.currentIndex)
        assertEquals(queue[1].sourcePath, s.currentTrack?.sourcePath)
        assertEquals(paused.positionMs, s.positionMs)
        assertFalse(s.isPlaying)
        restored.destroy()
    }

    @Test
    fun theSleepTimerPausesAtExpiry() {
        playFolder()
        // The timer counts whole minutes on the wall clock: zero expires at its first tick.
        player.startSleepTimer(0, SleepTimerAction.PAUSE)
        val s = await("the sleep timer") { !it.isPlaying }
        assertEquals(0, s.currentIndex)
        assertNull(s.sleepTimerState)
        idleUntil("the engine to pause") { !player.engine.isPlaying() }
    }

    private companion object {
        const val AUTHORITY = "ru.minevo.test.documents"
        const val FIRST_MS = 2500
        const val SECOND_MS = 2000
        const val SEEK_MS = FIRST_MS - 1000L
    }
}
