/*
 * Exercises the SAF source browser against a temporary folder served through a local documents
 * provider registered with Robolectric's content resolver. setUp fills the folder with audio, a
 * cue sheet, a cover image and two subfolders. It points the provider at the folder through a
 * system property and builds a tree URI for the provider's root, and tearDown clears the property
 * and deletes the folder. One test checks the listing, its filtering, the artwork and the way back
 * up; the other checks byte-range reads.
 */
package ru.minevo.data.source

import android.provider.DocumentsContract
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.stubs.LocalFolderDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class SafSourceBrowserTest {

    private val folder: File = Files.createTempDirectory("saf").toFile()
    private val cue = "FILE \"01 Intro.flac\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n".toByteArray()
    /**
     * Byte i holds i cut to a byte, so any range read can be compared with copyOfRange of this
     * array.
     */
    private val flac = ByteArray(4096) { it.toByte() }
    private lateinit var config: MusicSourceConfig.Saf
    private val browser = SafSourceBrowser(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        File(folder, "01 Intro.flac").writeBytes(flac)
        File(folder, "02 Song.wav").writeBytes(ByteArray(64))
        File(folder, "album.cue").writeBytes(cue)
        File(folder, "cover.jpg").writeBytes(ByteArray(16))
        File(folder, "Disc 2").mkdir()
        File(folder, "Disc 2/01.flac").writeBytes(ByteArray(32))
        File(folder, "Scans").mkdir()
        // A folder with no audio: the listing expects only Disc 2, so folders like this one are
        // left out.
        File(folder, "Scans/notes.txt").writeText("no audio here")
        System.setProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY, folder.path)
        ShadowContentResolver.registerProviderInternal(AUTHORITY, LocalFolderDocumentsProvider.attach(RuntimeEnvironment.getApplication(), AUTHORITY))
        val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID)
        config = MusicSourceConfig.Saf(id = "saf-1", displayName = "Music", treeUri = tree.toString())
    }

    @After
    fun tearDown() {
        System.clearProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY)
        folder.deleteRecursively()
    }

    @Test
    fun listsAudioCueAndSubfolderAndReadsTheCueSheet() = runBlocking {
        val listing = browser.listFolder(config, null)!!

        assertEquals(folder.name, listing.name)
        // Only audio and cue files are listed, since cover.jpg comes back as the artwork instead;
        // names are compared with the extension joined back on.
        assertEquals(listOf("01 Intro.flac", "02 Song.wav", "album.cue"), listing.files.map { "${it.name}.${it.extension}" })
        assertEquals(listOf("Disc 2"), listing.folders.map { it.name })
        assertTrue(listing.artworkPath!!.endsWith("cover.jpg"))
        assertFalse(listing.canGoUp)

        val cuePath = listing.files.single { it.extension == "cue" }.path
        assertArrayEquals(cue, browser.readSmallFile(config, cuePath))

        val sub = browser.listFolder(config, listing.folders.single().path)!!
        // Names come back without their extension, so Disc 2/01.flac shows as 01.
        assertEquals(listOf("01"), sub.files.map { it.name })
        assertTrue(sub.canGoUp)
        assertEquals(listing.path, sub.parent)
        // Back up from the subfolder the file browser asks for the root by its document URI.
        assertFalse(browser.listFolder(config, sub.parent)!!.canGoUp)
    }

    @Test
    fun rangeStartsAtTheOffsetAndStopsAtTheEndOfTheFile() = runBlocking {
        val path = browser.listFolder(config, null)!!.files.first().path

        val middle = browser.openRange(config, path, 100, 50)!!
        assertEquals(50L, middle.length)
        assertArrayEquals(flac.copyOfRange(100, 150), (middle.streamHolder as InputStream).use { it.readBytes() })

        val tail = browser.openRange(config, path, 4000, 500)!!
        // From offset 4000 only 4096 - 4000 = 96 bytes remain, so a request for 500 is clipped to
        // the end of the file.
        assertEquals(96L, tail.length)
        assertArrayEquals(flac.copyOfRange(4000, 4096), (tail.streamHolder as InputStream).use { it.readBytes() })

        // An offset equal to the file size leaves nothing to read, and openRange returns null
        // rather than an empty range.
        assertEquals(null, browser.openRange(config, path, 4096, 10))
    }

    private companion object {
        const val AUTHORITY = "ru.minevo.test.documents"
    }
}
