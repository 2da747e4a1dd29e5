/*
 * Checks that the source store keeps an SAF and an SMB source side by side in the order they were
 * upserted, finds one by id, and forgets the last-used source when that source is deleted. The
 * store runs on the Robolectric application context with its own SMB connection pool.
 */
package ru.minevo.data.source

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.minevo.core.model.MusicSourceConfig

@RunWith(RobolectricTestRunner::class)
class MusicSourceStoreTest {

    private val store = MusicSourceStore(RuntimeEnvironment.getApplication(), SmbConnectionPool())

    @Test
    fun smbSourceIsListedBesideSafAndDeleted() = runBlocking {
        val saf = MusicSourceConfig.Saf(id = "saf-1", displayName = "Phone", treeUri = "content://docs/tree/root")
        val smb = MusicSourceConfig.Smb(
            id = "smb-1", displayName = "NAS", host = "127.0.0.1", port = 4450, share = "music",
            path = "Jazz", username = "minevo", password = "secret", domain = "WORKGROUP",
        )
        store.upsert(saf)
        store.upsert(smb)
        store.setLastSource(smb.id)

        assertEquals(listOf(saf, smb), store.sources.first())
        assertEquals(smb, store.getById("smb-1"))

        store.delete(smb.id)
        assertEquals(listOf(saf), store.sources.first())
        // Deleting the source recorded as last used also drops that record, so the flow reads
        // null.
        assertNull(store.lastSourceId.first())
    }
}
