/*
 * Adds and removes favourite tracks and folders in a FavoritesStore on the Robolectric
 * application. It checks the id flows, FavoriteCounts and the recent-entries list. The second test
 * adds 12 tracks and expects the recent list to hold only the ten newest while the count keeps all
 * 12.
 */
package ru.minevo.data.source

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.repository.FavoriteCounts

@RunWith(RobolectricTestRunner::class)
class FavoritesStoreTest {

    private val store = FavoritesStore(RuntimeEnvironment.getApplication())

    @Test
    fun trackAndFolderShowInFlowsAndCountsUntilRemoved() = runBlocking {
        // The Kotlin "\\" is one backslash, and the path is expected back unchanged as the track's
        // id.
        store.addTrack(FavoriteTrack(path = "smb-1/Jazz\\01 So What.flac", name = "So What", sourceId = "smb-1"))
        store.addMusicFolder(FavoriteMusicFolder(path = "smb-1/Jazz", name = "Jazz", sourceId = "smb-1"))

        assertEquals(setOf("smb-1/Jazz\\01 So What.flac"), store.getFavoriteTrackIds().first())
        assertEquals(setOf("smb-1/Jazz"), store.getFavoriteMusicFolderIds().first())
        assertEquals(
            FavoriteCounts(trackIds = setOf("smb-1/Jazz\\01 So What.flac"), folderIds = setOf("smb-1/Jazz")),
            store.getFavoriteCounts().first(),
        )
        // The folder, added second, comes first: recent entries are newest first.
        assertEquals(listOf("smb-1/Jazz", "smb-1/Jazz\\01 So What.flac"), store.getRecentEntries().first().map { it.id })

        store.removeTrack("smb-1/Jazz\\01 So What.flac")
        store.removeMusicFolder("smb-1/Jazz")
        // After both removals the counts equal an empty FavoriteCounts().
        assertEquals(FavoriteCounts(), store.getFavoriteCounts().first())
        assertEquals(emptyList<String>(), store.getRecentEntries().first().map { it.id })
    }

    @Test
    fun recentEntriesKeepTheTenNewest() = runBlocking {
        for (i in 1..12) store.addTrack(FavoriteTrack(path = "track$i", name = "Track $i"))

        // 12 downTo 3 is ten ids, newest first; tracks 1 and 2 fall off the recent list.
        assertEquals((12 downTo 3).map { "track$it" }, store.getRecentEntries().first().map { it.id })
        // The cap limits only the recent list, not the count.
        assertEquals(12, store.getFavoriteCounts().first().trackIds.size)
    }
}
