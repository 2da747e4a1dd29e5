/*
 * Tests the library screen's view model against a temp folder served by the test documents
 * provider. The root holds b.wav, c.wav and a Live folder with a.wav, each one second long. Tests
 * add that tree as a source, through the library or the source picker, and check the scan, search,
 * sort, folder navigation, the cache file, removal and a rescan after the cache is lost. The last
 * test drives the SAF browser and the metadata reader directly with concurrent reads. tearDown
 * clears the source only when a test assigned vm.
 */
package ru.minevo.ui.library

import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import ru.minevo.MainActivity
import ru.minevo.core.model.LibrarySortMode
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.data.TagReader
import ru.minevo.data.source.SafSourceBrowser
import ru.minevo.data.source.TrackMetadataReaderImpl
import ru.minevo.silentWav
import ru.minevo.stubs.LocalFolderDocumentsProvider
import ru.minevo.ui.source.SourcePickerViewModel
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class LibraryJobTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own folder.
     */
    private val folder: File = Files.createTempDirectory("library").toFile()
    /**
     * Set by the tests that open the library; the concurrent-read test never sets it, so tearDown
     * skips the clearing.
     */
    private lateinit var vm: LibraryViewModel

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        wav("b.wav")
        wav("c.wav")
        File(folder, "Live").mkdir()
        wav("Live/a.wav")
        // The provider reads its root from this property, so it is set before the provider is
        // attached.
        System.setProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY, folder.path)
        ShadowContentResolver.registerProviderInternal(AUTHORITY, LocalFolderDocumentsProvider.attach(app, AUTHORITY))
    }

    @After
    fun tearDown() {
        // The sources are kept in a store the whole process shares: clearing the root deletes both it added.
        if (::vm.isInitialized) {
            vm.clearSource()
            waitUntil("the root cleared") { vm.uiState.value.treeUri == null && vm.uiState.value.availableSources.isEmpty() }
        }
        System.clearProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY)
        folder.deleteRecursively()
    }

    /** A silent 16-bit stereo WAV at 8000 Hz, one second long. */
    private fun wav(name: String) = File(folder, name).writeBytes(silentWav(1000))

    @Test
    fun aChosenTreeIsScannedIntoFoldersAndTracksThatSearchAndSortAct() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[LibraryViewModel::class.java]
        activity.lifecycleScope.launch { vm.uiState.collect {} }
        val state = { vm.uiState.value }
        waitUntil("the library to ask for a root") { state().needsSource }

        vm.addSafSource(DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID))
        // Three tracks in all but two at the root level; the wait also requires every duration to
        // be read, so later checks see finished metadata.
        waitUntil("the scan") { state().tracks.size == 3 && state().folderTracks.size == 2 && (state().tracks + state().folderTracks).all { it.durationMs == 1000L } }
        // The Live folder is listed with the count of its one track.
        assertEquals(listOf("Live" to 1), state().folderChildren.map { it.name to it.trackCount })
        assertEquals(listOf("b", "c"), state().folderTracks.map { it.title })
        // In the starting order the root's files come first, then the subfolder's track.
        assertEquals(listOf("b", "c", "a"), state().tracks.map { it.title })
        assertEquals(1, state().availableSources.size)
        // The scan is written to library_cache.json in the app cache folder.
        assertTrue(File(app.cacheDir, "library_cache.json").readText().contains("Live"))

        vm.onQueryChanged(" A")
        // The leading space and the capital still find "a" and only it.
        waitUntil("the search") { state().filtered.size == 1 }
        assertEquals("a", state().filtered.single().title)
        // Clearing the query first keeps the search out of the sort check.
        vm.onQueryChanged("")

        vm.setSortMode(LibrarySortMode.BY_TITLE)
        waitUntil("the sort") { state().sortMode == LibrarySortMode.BY_TITLE }
        // By title the order becomes a, b, c.
        assertEquals(listOf("a", "b", "c"), state().tracks.map { it.title })

        vm.openFolder(state().folderChildren.single().path)
        waitUntil("the subfolder") { state().folderTitle == "Live" && !state().folderLoading && state().folderTracks.size == 1 }
        // folderBack returns true here because it left Live for the root, where folderPath is null
        // again.
        assertTrue(vm.folderBack())
        waitUntil("the root") { state().folderPath == null && state().folderTracks.size == 2 }
    }

    @Test
    fun aFolderAddedAndDeletedInTheFoldersTabComesAndGoesInTheLibrary() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[LibraryViewModel::class.java]
        val picker = ViewModelProvider(activity)[SourcePickerViewModel::class.java]
        activity.lifecycleScope.launch { vm.uiState.collect {} }
        activity.lifecycleScope.launch { picker.uiState.collect {} }
        waitUntil("the library to ask for a root") { vm.uiState.value.needsSource }

        picker.addSafSource(DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID))
        // lastSource is awaited too, since its id is needed for the deletion below.
        waitUntil("the scan") { vm.uiState.value.tracks.size == 3 && picker.uiState.value.lastSource != null }
        picker.deleteSource(picker.uiState.value.lastSource!!.config.id)
        // A source deleted in the picker reaches the library, which asks for a root again and
        // drops its tracks.
        waitUntil("the library to let it go") { vm.uiState.value.needsSource && vm.uiState.value.tracks.isEmpty() }
    }

    @Test
    fun aRootWhoseCacheIsGoneIsScannedAgainAtStart() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(first)[LibraryViewModel::class.java]
        first.lifecycleScope.launch { vm.uiState.collect {} }
        waitUntil("the library to ask for a root") { vm.uiState.value.needsSource }
        vm.addSafSource(DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID))
        waitUntil("the cache") { vm.getCacheFile().exists() }
        // The system may empty the cache folder between two starts.
        vm.getCacheFile().delete()

        // A second activity has its own ViewModelStore, so a new LibraryViewModel starts and,
        // finding no cache, scans the saved root again.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(next)[LibraryViewModel::class.java]
        next.lifecycleScope.launch { vm.uiState.collect {} }
        waitUntil("the scan at start") { vm.uiState.value.tracks.size == 3 && vm.uiState.value.folderTracks.size == 2 }
    }

    @Test
    fun aTrackReadByTwoListsAtOnceKeepsItsDurationInBoth() = runBlocking {
        // The scan and the folder list read the same tracks at the same time.
        repeat(10) { wav("r$it.wav") }
        val browser = SafSourceBrowser(app)
        // A SAF config over the same tree; only the tree URI is given a real value.
        val config = MusicSourceConfig.Saf("", "", DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID).toString())
        // Lists the root with a null folder; only files are used: b, c and r0 to r9, twelve paths.
        val paths = browser.listFolder(config, null)!!.files.map { it.path }
        val reader = TrackMetadataReaderImpl(app, browser)
        // Five rounds, each clearing the TagReader cache so the reads reach the files again; each
        // path is read twice at once on IO, 24 reads per round and 120 in all.
        val durations = List(5) {
            TagReader.clearCache()
            (paths + paths).map { async(Dispatchers.IO) { reader.readTags(config, it) } }.awaitAll()
        }.flatten().map { it.durationMs }
        // Every one of the 120 durations must be 1000 ms.
        assertEquals(listOf(1000L), durations.distinct())
    }

    private companion object {
        const val AUTHORITY = "ru.minevo.test.documents"
    }
}
