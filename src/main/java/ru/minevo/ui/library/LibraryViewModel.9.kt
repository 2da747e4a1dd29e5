package ru.minevo.ui.library

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import com.google.gson.annotations.SerializedName
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.core.model.LibrarySortMode
import ru.minevo.core.model.Track
import ru.minevo.ui.R

class LibraryViewModel(private val app: Application) : ViewModel() {

    @Volatile
    private var folderInfo: Map<String, LibraryFolder> = emptyMap()

    @Volatile
    private var childrenMap: Map<String?, List<LibraryFolder>> = emptyMap()

    /**
     * Builds the folder tree from the scanned [data]: every folder gets the track count of
     * its whole subtree, the first artwork found in it and the number of non-empty
     * subfolders; only folders that contain tracks are listed as children.
     */
    internal fun finalizeFolders(data: List<FolderData>) {
        val nameByPath = data.associate { it.path to it.name }
        val childrenOf = data.groupBy { it.parentPath }
        val info = LinkedHashMap<String, LibraryFolder>()
        for (d in data) {
            info[d.path] = LibraryFolder(
                d.path, d.name, d.directCount, d.artworkUri,
                d.parentPath?.let { nameByPath[it] },
            )
        }

        val subtree = HashMap<String, Int>()

        // Tracks of the folder itself plus those of all its descendants (memoized).
        fun subtreeCount(path: String): Int {
            subtree[path]?.let { return it }
            var total = info[path]?.trackCount ?: 0
            for (child in childrenOf[path].orEmpty()) {
                total += subtreeCount(child.path)
            }
            subtree[path] = total
            return total
        }

        for (d in data) subtreeCount(d.path)

        val arts = HashMap<String, Uri?>()

        // Own artwork, otherwise the first artwork found among the subfolders.
        fun resolveArtwork(path: String): Uri? {
            // Only a non-null artwork counts as a cached hit, so folders with no artwork in their
            // subtree are searched again each time.
            arts[path]?.let { return it }
            val resolved = info[path]?.artworkUri
                ?: childrenOf[path].orEmpty().firstNotNullOfOrNull { resolveArtwork(it.path) }
            arts[path] = resolved
            return resolved
        }

        for (d in data) resolveArtwork(d.path)

        val withTotals = data.associate { d ->
            d.path to info[d.path]!!.copy(trackCount = subtree[d.path]!!, artworkUri = arts[d.path])
        }
        val finalInfo = withTotals.mapValues { (path, f) ->
            val nonEmptyChildren = childrenOf[path].orEmpty().count { subtree[it.path]!! > 0 }
            f.copy(subfolderCount = nonEmptyChildren)
        }
        // The null key groups folders without a parent, so childrenMap[null] lists the top-level
        // folders.
        val children = childrenOf.mapValues { (_, list) ->
            list.map { finalInfo[it.path]!! }
                .filter { it.trackCount > 0 }
                .sortedWith(FOLDER_COMPARATOR)
        }
        // Each map is replaced whole, but the two are published one after the other, not together.
        folderInfo = finalInfo
        childrenMap = children
    }

    /** Everything before the last '/' or '\', or "" when there is no separator. */
    private fun parentPath(path: String): String {
        val lastSep = path.lastIndexOf('\\')
        val lastSlash = path.lastIndexOf('/')
        // The later separator wins: "a/b\\c" gives "a/b", "C:\\x/y" gives "C:\\x".
        return if (lastSep >= 0 && lastSep > lastSlash) {
            path.substring(0, lastSep)
        } else if (lastSlash >= 0) {
            path.substring(0, lastSlash)
        } else {
            ""
        }
    }

    /** Cached artwork file for [key], if one was saved before. */
    private fun artFileFor(key: String): File? {
        val dir = File(app.cacheDir, "artwork")
        // Must match the name built in saveArtworkToCache; "abc".hashCode() is 96354, giving
        // "17862.jpg" or "17862.png".
        val base = key.hashCode().toString(16)
        val jpg = File(dir, "$base.jpg")
        if (jpg.exists()) return jpg
        val png = File(dir, "$base.png")
        return if (png.exists()) png else null
    }

    private fun saveArtworkToCache(bytes: ByteArray, key: String): Uri? {
        if (bytes.isEmpty()) return null
        return try {
            val artDir = File(app.cacheDir, "artwork").apply { mkdirs() }
            // JPEG data starts with FF D8; anything else is stored as PNG.
            val ext = if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
                "jpg"
            } else {
                "png"
            }
            val artFile = File(artDir, key.hashCode().toString(16) + "." + ext)
            // An existing file is kept, so the first bytes saved under a key stay.
            if (!artFile.exists()) {
                artFile.writeBytes(bytes)
            }
            Uri.fromFile(artFile)
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun readArtworkViaContentResolver(path: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Null when the Uri cannot be opened, the file has no embedded picture, or any step
            // throws.
            runCatching {
                app.contentResolver.openFileDescriptor(Uri.parse(path), "r")?.use { pfd ->
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(pfd.fileDescriptor)
                        retriever.embeddedPicture
                    } finally {
                        // Runs even when setDataSource throws.
                        retriever.release()
                    }
                }
            }.getOrNull()
        }

    internal fun sortTracks(tracks: List<Track>, mode: LibrarySortMode): List<Track> = when (mode) {
        LibrarySortMode.BY_NAME -> tracks.sortedWith(
            compareBy<Track>(
                { it.id.lowercase(Locale.ROOT) },
                { it.title.lowercase(Locale.ROOT) },
            )
        )
        LibrarySortMode.BY_TITLE -> tracks.sortedWith(
            compareBy<Track>(
                { it.title.lowercase(Locale.ROOT) },
                { it.id.lowercase(Locale.ROOT) },
            )
        )
    }

    /** Display name of a SAF tree: the part of its document id after the last ':'. */
    private fun guessSafName(treeUri: Uri): String =
        runCatching {
            val docId = DocumentsContract.getTreeDocumentId(treeUri)!!
            // "primary:Music/Rock" gives "Music/Rock"; an id ending in ':' is used whole.
            docId.substringAfterLast(':').ifBlank { docId }
        }.getOrDefault(app.getString(R.string.saf_folder_fallback_name))
            .ifBlank { app.getString(R.string.saf_folder_fallback_name) }

    private data class CacheFolder(
        @SerializedName("path") val path: String,
        @SerializedName("name") val name: String,
        @SerializedName("parent_path") val parentPath: String? = null,
        @SerializedName("track_count") val trackCount: Int,
        @SerializedName("artwork_uri") val artworkUri: String? = null,
    )

    companion object {
        private val FOLDER_COMPARATOR: Comparator<LibraryFolder> =
            compareBy { it.name.lowercase(Locale.ROOT) }
    }
}
