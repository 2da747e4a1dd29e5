/*
 * Drives the favourites-category screen and the real main activity under Robolectric. The first
 * test stores a favourite track and makes a user folder in the track category. It then moves the
 * track into that folder and checks the counts, previews and store, deletes the folder, and sees
 * the track back among the uncategorized items. The second test serves a temp directory through
 * the test documents provider and adds it as a source. It files a favourite music folder into a
 * user folder, clicks from home down to that folder's track list, and finally removes what it
 * stored.
 */
package ru.minevo.ui.favorites

import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.stubs.LocalFolderDocumentsProvider
import ru.minevo.ui.click
import ru.minevo.ui.clickable
import ru.minevo.ui.resumeComposeFrames
import ru.minevo.ui.showsText
import ru.minevo.ui.source.SourcePickerViewModel
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class FavoriteCategoryJobTest {

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        resumeComposeFrames()
    }

    @Test
    fun aTrackMovedIntoANewFolderIsCountedThereAndComesBackWhenTheFolderIsDeleted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[FavoriteCategoryViewModel::class.java]
        // An empty collector keeps the view model's state flow subscribed, so the value read by
        // every wait below follows the store instead of staying at its first state.
        activity.lifecycleScope.launch { vm.uiState.collect {} }
        // The repository is taken from the view model, so the test writes to the same store the
        // screen reads.
        val store = vm.favoritesRepository
        // runBlocking finishes the insert before the category is chosen; the path starts with the
        // same source id the track carries.
        runBlocking { store.addTrack(FavoriteTrack(path = "saf-1/Jazz/01 So What.flac", name = "So What", sourceId = "saf-1")) }
        vm.setCategory(FavoriteCategory.TRACK)
        // A lambda rather than a value, so each wait re-reads the newest state.
        val state = { vm.uiState.value }
        // Both the category and the single item are awaited, because the switch to TRACK and the
        // loaded list can arrive in separate emissions.
        waitUntil("the track") { state().category == FavoriteCategory.TRACK && state().uncategorizedItems.size == 1 }
        // The entry id, not the path, is what the move, the counts and the store check below key
        // on.
        val entryId = state().uncategorizedItems.single().entry.id

        vm.showCreateDialog()
        waitUntil("the dialog") { state().showCreateDialog }
        vm.createFolder("Evening")
        waitUntil("the folder") { state().folders.size == 1 }
        // Creating the folder also closes the create dialog, so by the time the folder shows the
        // flag is already false.
        assertFalse(state().showCreateDialog)
        val folder = state().folders.single()
        // The new folder takes the category selected before it was created, TRACK here.
        assertEquals("Evening" to FavoriteCategory.TRACK, folder.name to folder.category)

        // moveToFolder is given only the folder id, so the entry must first be chosen through
        // showMoveDialog; calling them in the other order has no entry to move.
        vm.showMoveDialog(entryId)
        waitUntil("the move dialog") { state().moveEntryId == entryId }
        vm.moveToFolder(folder.id)
        waitUntil("the move") { state().entryCounts[folder.id] == 1 }
        assertTrue(state().uncategorizedItems.isEmpty())
        assertFalse(state().showMoveDialog)
        // The folder's preview lists the moved track by its title, not by its file name.
        assertEquals(listOf("So What"), state().folderContentInfo[folder.id]!!.previewItems.map { it.title })
        // The store is read directly as well, so the move is checked beyond what the screen shows.
        assertEquals(listOf(entryId), runBlocking { store.getEntriesByFolder(folder.id).first() }.map { it.id })

        vm.deleteFolder(folder.id)
        waitUntil("the deletion") { state().folders.isEmpty() }
        // Deleting a folder hands its entries back to the uncategorized list rather than dropping
        // them.
        assertEquals(listOf(entryId), state().uncategorizedItems.map { it.entry.id })
        // With no folder left, the counts map holds no keys at all, not a zero for the deleted id.
        assertTrue(state().entryCounts.isEmpty())
    }

    @Test
    fun aMusicFolderInAUserFolderOpensFromItsSource() {
        val root = Files.createTempDirectory("blue").toFile()
        // The file holds 64 zero bytes; only its name is checked on screen.
        File(root, "01 Morning.wav").writeBytes(ByteArray(64))
        // The provider reads its root from this property, so it is set before the provider is
        // attached and cleared at the end.
        System.setProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY, root.path)
        val app = RuntimeEnvironment.getApplication()
        // Registering under AUTHORITY routes content-resolver queries for the tree URI below to
        // the temp directory.
        ShadowContentResolver.registerProviderInternal(AUTHORITY, LocalFolderDocumentsProvider.attach(app, AUTHORITY))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picker = ViewModelProvider(activity)[SourcePickerViewModel::class.java]
        activity.lifecycleScope.launch { picker.uiState.collect {} }
        val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, LocalFolderDocumentsProvider.ROOT_ID)
        picker.addSafSource(tree)
        waitUntil("the source") { picker.uiState.value.lastSource != null }
        val source = picker.uiState.value.lastSource!!.config
        val store = ViewModelProvider(activity)[FavoriteCategoryViewModel::class.java].favoritesRepository
        // The root's document URI inside the tree is the music folder's path; the same string is
        // given to moveToFolder and removeMusicFolder.
        val path = DocumentsContract.buildDocumentUriUsingTree(tree, LocalFolderDocumentsProvider.ROOT_ID).toString()
        val chill = runBlocking {
            store.addMusicFolder(FavoriteMusicFolder(path, "Blue Album", source.id, source.kind.name))
            // createFolder returns the new folder, which is then used to file the music folder by
            // its path under the FOLDER category; chill keeps that folder for the cleanup.
            store.createFolder("Chill", FavoriteCategory.FOLDER).also { store.moveToFolder(path, FavoriteCategory.FOLDER, it.id) }
        }

        // Home's tile, the hub's Folders tile, the user folder, then the music folder in it.
        for (label in listOf("Favourites", "Folders", "Chill", "Blue Album")) {
            // Each label is awaited, tapped, then awaited gone: its disappearance shows that the
            // next screen replaced it, so a label still shown on the next screen would time out
            // here.
            waitUntil(label) { activity.clickable(label) != null }
            activity.clickable(label)!!.click()
            waitUntil("$label to open") { activity.clickable(label) == null }
        }
        // The track shows by its file name without the extension.
        waitUntil("the folder's track") { activity.showsText("01 Morning") }

        // The favourite, the user folder and the source live in shared stores, so they are removed
        // before the property and the directory go.
        runBlocking { store.deleteFolder(chill.id); store.removeMusicFolder(path) }
        picker.deleteSource(source.id)
        waitUntil("the source deleted") { picker.uiState.value.savedSources.isEmpty() }
        System.clearProperty(LocalFolderDocumentsProvider.ROOT_PROPERTY)
        root.deleteRecursively()
    }

    private companion object {
        /**
         * Must match the authority the provider is attached under and the one in the tree URI.
         */
        const val AUTHORITY = "ru.minevo.test.documents"
    }
}
