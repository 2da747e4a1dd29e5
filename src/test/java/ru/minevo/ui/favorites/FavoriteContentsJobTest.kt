/*
 * Checks that favourites made in the file browser open as the favourites screens open them. setUp
 * builds a temp tree: Album holds two WAVs and a Bonus subfolder with one, and an SACD image sits
 * at the root. It serves the tree through the test documents provider, adds it as a SAF source and
 * points the browser at it; tearDown stops the shared player and removes the source. Each test
 * favourites one browser entry and builds the matching route's ViewModel through routeViewModel.
 * It then collects that ViewModel's state and checks the listing, and for the folder and the disc
 * also what the app-wide EnginePlayerAdapter plays.
 */
package ru.minevo.ui.favorites

import android.provider.DocumentsContract
import androidx.core.os.bundleOf
import androidx.hilt.lifecycle.viewmodel.HiltViewModelFactory
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.MutableCreationExtras
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import ru.minevo.MainActivity
import ru.minevo.playback.EnginePlayerAdapter
import ru.minevo.silentWav
import ru.minevo.stubs.LocalFolderDocumentsProvider
import ru.minevo.ui.filebrowser.BrowserEntry
import ru.minevo.ui.filebrowser.FileBrowserViewModel
import ru.minevo.ui.player.PlaybackControllerEntryPoint
import ru.minevo.ui.source.SourcePickerViewModel
import ru.minevo.ui.waitUntil

/**
 * A favourite music folder, a favourite SACD disc and a favourite CUE track, favourited in the file browser and
 * opened or shown as the hub opens and shows them.
 */
@RunWith(RobolectricTestRunner::class)
class FavoriteContentsJobTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own temp directory.
     */
    private val folder: File = Files.createTempDirectory("favourites").toFile()
    private lateinit var activity: MainActivity
    /**
     * The app-wide controller, cast so the tests can reach its state, its session and destroy.
     */
    private lateinit var player: EnginePlayerAdapter
    private lateinit var picker: SourcePickerViewModel
    private lateinit var browser: FileBrowserViewModel
    /**
     * Set in setUp from the picker's newest source and used by tearDown to delete it.
     */
    private lateinit var sourceId: String

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        // mkdirs creates Album and Bonus before any file is written into them.
        File(folder, "Album/Bonus").mkdirs()
        listOf("Album/01 A.wav", "Album/02 B.wav", "Album/Bonus/03 C.wav").forEach(::wav)
        // The image sits at the root beside Album, so the root lists exactly two entries, which
        // the listing wait at the end of setUp counts on.
        File(folder, "disc.iso").writeBytes(iso())
        // The provider reads its root from this property, so it must be set before the provider is
        // attached.
        System.setProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY, folder.path)
        ShadowContentResolver.registerProviderInternal(AUTHORITY, LocalFolderDocumentsProvider.attach(app, AUTHORITY))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        player = EntryPointAccessors.fromApplication(app, PlaybackControllerEntryPoint::class.java).playbackController() as EnginePlayerAdapter
        picker = ViewModelProvider(activity)[SourcePickerViewModel::class.java]
        browser = ViewModelProvider(activity)[FileBrowserViewModel::class.java]
        // Both states are collected before the source is added, so lastSource and the browser's
        // entries update while the waits poll them.
        collect(picker.uiState)
        collect(browser.uiState)
        picker.addSafSource(DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID))
        waitUntil("the source") { picker.uiState.value.lastSource != null }
        sourceId = picker.uiState.value.lastSource!!.config.id
        browser.setSource(sourceId)
        // Two entries: the Album folder and disc.iso.
        waitUntil("the listing") { browser.uiState.value.entries.size == 2 }
    }

    @After
    fun tearDown() {
        // The session and the sources are kept in stores the whole process shares: leave them as they were.
        player.destroy()
        runBlocking { player.playbackSession.clear() }
        picker.deleteSource(sourceId)
        // Waiting for an empty list keeps the deletion from being cut short by the end of the
        // test.
        waitUntil("the source deleted") { picker.uiState.value.savedSources.isEmpty() }
        System.clearProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY)
        folder.deleteRecursively()
    }

    /** A silent 16-bit stereo WAV at 8000 Hz, five seconds long. */
    private fun wav(name: String) = File(folder, name).writeBytes(silentWav(5000))

    /**
     * An SACD image as the engine reads it: the master TOC at sector 510 points at a two-channel area
     * TOC (sectors 512-514) whose track list gives 0:02 and 1:00 and whose track text names them.
     */
    private fun iso(): ByteArray {
        // 515 sectors of 2048 bytes, 1,054,720 zero bytes, cover sectors 0 to 514; everything not
        // written stays zero.
        val b = ByteBuffer.allocate(515 * SECTOR)
        // Indexed puts leave the buffer's position alone and return the buffer, so the calls chain
        // and never depend on one another's order; putInt and putShort write big-endian, the
        // ByteBuffer default.
        b.put(510 * SECTOR, "SACDMTOC".toByteArray()).putInt(510 * SECTOR + 64, 512).putShort(510 * SECTOR + 84, 3)
        b.put(511 * SECTOR, "SACDText".toByteArray()).putShort(511 * SECTOR + 16, 64).put(511 * SECTOR + 64, "Test Album".toByteArray())
        b.put(512 * SECTOR, "TWOCHTOC".toByteArray()).put(512 * SECTOR + 32, 2).put(512 * SECTOR + 69, 2)
        b.put(513 * SECTOR, "SACDTRL2".toByteArray()).put(513 * SECTOR + 8 + 4 * 255, byteArrayOf(0, 2, 0, 0, 1, 0, 0))
        b.put(514 * SECTOR, "SACDTTxt".toByteArray())
        listOf("One", "Two").forEachIndexed { i, title ->
            // One text item of type 1 (the title) for each track.
            b.putShort(514 * SECTOR + 8 + 2 * i, (64 + 32 * i).toShort())
            b.put(514 * SECTOR + 64 + 32 * i, byteArrayOf(1, 0, 0, 0, 1, 0) + title.toByteArray())
        }
        // array() returns the whole backing array, all 515 sectors.
        return b.array()
    }

    private fun collect(flow: StateFlow<*>) {
        // Launched in the activity's lifecycle scope, so the collection ends with the activity; it
        // keeps the state flow subscribed so its value follows the data.
        activity.lifecycleScope.launch { flow.collect {} }
    }

    /** The ViewModel of a favourites route, built as hiltViewModel() builds it with the route's arguments. */
    private inline fun <reified T : ViewModel> routeViewModel(vararg args: Pair<String, String>): T {
        // Copying the activity's default extras and setting DEFAULT_ARGS_KEY to a bundle of the
        // pairs makes the pairs reach the ViewModel's SavedStateHandle as route arguments.
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf(*args)) }
        // HiltViewModelFactory lets Hilt build @HiltViewModel classes with their injected
        // dependencies, falling back to the activity's own factory.
        val factory = HiltViewModelFactory(activity, activity.defaultViewModelProviderFactory)
        // A fresh ViewModelStore yields a new instance on each call instead of one cached on the
        // activity.
        return ViewModelProvider.create(ViewModelStore(), factory, extras)[T::class.java]
    }

    @Test
    fun aFavouriteFolderListsItsSubfolderAndPlaysATrackWithTheFolderAsTheQueue() {
        // Album is the only folder at the root.
        val album = browser.uiState.value.entries.filterIsInstance<BrowserEntry.Folder>().single().entry
        browser.toggleFolderFavorite(album)
        // Favourite folders are keyed by their path.
        waitUntil("the favourite") { album.path in browser.uiState.value.favoriteFolderIds }

        // The arguments are passed as strings under the names the route uses; sourceKind is SAF
        // because the source was added through SAF.
        val vm = routeViewModel<MusicFolderContentsViewModel>("name" to album.name, "sourceId" to sourceId, "sourceKind" to "SAF", "path" to album.path)
        collect(vm.uiState)
        // Rows hold only the folder's own two tracks; Bonus shows as a subfolder and its track is
        // not among the rows.
        waitUntil("the folder") { !vm.uiState.value.isLoading && vm.uiState.value.rows.size == 2 }
        assertEquals(listOf("Bonus"), vm.uiState.value.subfolders.map { it.name })
        val tracks = vm.uiState.value.rows.map { it.track }
        assertEquals(listOf("01 A", "02 B"), tracks.map { it.title })

        // playTrack takes a row index counted from 0: 1 is "02 B", and the queue becomes the
        // folder's two tracks with index 1 current.
        vm.playTrack(1)
        waitUntil("the second track") { player.state.value.isPlaying && player.state.value.currentIndex == 1 }
        assertEquals(tracks.map { it.sourcePath }, player.state.value.queue.map { it.sourcePath })
        // The playing row follows the player, so its id becomes the second track's id.
        waitUntil("the playing row") { vm.uiState.value.playingId == tracks[1].id }
    }

    @Test
    fun aFavouriteDiscListsItsTracksAndPlaysFromTheSecondMarkedAsPlaying() {
        // disc.iso is the only file at the root.
        val iso = browser.uiState.value.entries.filterIsInstance<BrowserEntry.File>().single().audio
        browser.toggleFavorite(iso)
        waitUntil("the favourite") { iso.path in browser.uiState.value.favoriteAudioIds }

        // The favourite disc is opened by the image's path.
        val vm = routeViewModel<DiscContentsViewModel>("discId" to iso.path)
        collect(vm.uiState)
        waitUntil("the disc") { !vm.uiState.value.isLoading }
        val rows = vm.uiState.value.tracks
        assertEquals("Test Album", vm.uiState.value.albumTitle)
        assertEquals(listOf("One" to 2000L, "Two" to 60_000L), rows.map { it.title to it.durationMs })

        // Unlike playTrack, the number here counts from 1: 2 plays "Two", which is rows[1].
        vm.playDisc(2)
        // A 60-second duration tells track Two apart from the 2-second track One.
        waitUntil("track 2") { player.state.value.isPlaying && player.state.value.durationMs == 60_000L }
        assertEquals("Two", player.state.value.currentTrack?.title)
        waitUntil("track 2 marked") { vm.uiState.value.currentTrackId == rows[1].id }
    }

    @Test
    fun theHubShowsAFavouriteCueTrackWithItsAudioFilesTags() {
        val bonus = File(folder, "Album/Bonus")
        // jaudiotagger reads the silent WAV, sets its title tag and commit writes the tag back
        // into the file.
        AudioFileIO.read(File(bonus, "live.wav").apply { writeBytes(silentWav(5000)) }).run {
            tagOrCreateAndSetDefault.setField(FieldKey.TITLE, "Live Recording")
            commit()
        }
        // Two CUE tracks on one file; INDEX 01 00:02:00 starts Encore two seconds in, since CUE
        // times are minutes, seconds and frames.
        File(bonus, "live.cue").writeText(
            "FILE \"live.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Opening\"\n    INDEX 01 00:00:00\n" +
                "  TRACK 02 AUDIO\n    TITLE \"Encore\"\n    INDEX 01 00:02:00\n",
        )
        // Root holds only Album and Album holds only Bonus as folders, so single() picks the next
        // level; the name check catches a wrong step.
        for (name in listOf("Album", "Bonus")) {
            val entry = browser.uiState.value.entries.filterIsInstance<BrowserEntry.Folder>().single().entry
            assertEquals(name, entry.name)
            browser.openFolder(entry.path)
            waitUntil(name) { browser.uiState.value.currentPath == entry.path && !browser.uiState.value.isLoading }
        }
        // One CueFile entry is listed for each TRACK in the sheet.
        waitUntil("the CUE tracks") { browser.uiState.value.entries.filterIsInstance<BrowserEntry.CueFile>().size == 2 }
        // last() picks Encore, the second track in the listing.
        val encore = browser.uiState.value.entries.filterIsInstance<BrowserEntry.CueFile>().last().track
        browser.toggleCueFavorite(encore)
        // A CUE track's favourite is keyed by the track's id, not by a path.
        waitUntil("the favourite") { encore.id in browser.uiState.value.favoriteAudioIds }

        val hub = routeViewModel<FavoritesViewModel>()
        collect(hub.uiState)
        // The hub is expected to show the tag title of the audio file, "Live Recording", not the
        // CUE's "Encore".
        waitUntil("the audio file's tag title") { hub.uiState.value.recentItems.any { it.title == "Live Recording" } }
    }

    private companion object {
        const val AUTHORITY = "ru.minevo.test.documents"
        /**
         * Bytes in one image sector.
         */
        const val SECTOR = 2048
    }
}
