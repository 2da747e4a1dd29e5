package ru.minevo.ui.favorites

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteTrack

@RunWith(RobolectricTestRunner::class)
class FavoriteCategoryJobTest {

    @Before
    fun setUp() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
    }

    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test
    fun aTrackMovedIntoANewFolderIsCountedThereAndComesBackWhenTheFolderIsDeleted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[FavoriteCategoryViewModel::class.java]
        activity.lifecycleScope.launch { vm.uiState.collect {} }
        val store = vm.favoritesRepository
        runBlocking { store.addTrack(FavoriteTrack(path = "saf-1/Jazz/01 So What.flac", name = "So What", sourceId = "saf-1")) }
        vm.setCategory(FavoriteCategory.TRACK)
        val state = { vm.uiState.value }
        idleUntil("the track") { state().category == FavoriteCategory.TRACK && state().uncategorizedItems.size == 1 }
        val entryId = state().uncategorizedItems.single().entry.id

        vm.showCreateDialog()
        idleUntil("the dialog") { state().showCreateDialog }
        vm.createFolder("Evening")
        idleUntil("the folder") { state().folders.size == 1 }
        assertFalse(state().showCreateDialog)
        val folder = state().folders.single()
        assertEquals("Evening" to FavoriteCategory.TRACK, folder.name to folder.category)

        vm.showMoveDialog(entryId)
        idleUntil("the move dialog") { state().moveEntryId == entryId }
        vm.moveToFolder(folder.id)
        idleUntil("the move") { state().entryCounts[folder.id] == 1 }
        assertTrue(state().uncategorizedItems.isEmpty())
        assertFalse(state().showMoveDialog)
        assertEquals(listOf("So What"), state().folderContentInfo[folder.id]!!.previewItems.map { it.title })
        assertEquals(listOf(entryId), runBlocking { store.getEntriesByFolder(folder.id).first() }.map { it.id })

        vm.deleteFolder(folder.id)
        idleUntil("the deletion") { state().folders.isEmpty() }
        assertEquals(listOf(entryId), state().uncategorizedItems.map { it.entry.id })
        assertTrue(state().entryCounts.isEmpty())
    }
}
