package ru.minevo.data.source

import android.net.Uri
import android.provider.DocumentsContract
import ru.minevo.core.model.MusicSourceConfig

object SourcePaths {
    /**
     * Parent of [path] using the separator its source uses: SAF document URIs get the
     * document-tree parent via DocumentsContract; SMB paths use '\'. Null at a SAF tree
     * root or when the URI can't be parsed; empty for a top-level SMB path.
     */
    fun parentOf(path: String, config: MusicSourceConfig): String? = when (config) {
        is MusicSourceConfig.Saf -> safParentDocumentUri(path)
        is MusicSourceConfig.Smb -> path.substringBeforeLast('\\', "")
    }

    /** Parent document URI string of a document URI, or null if it is a tree root. */
    private fun safParentDocumentUri(docUriStr: String): String? {
        return try {
            val uri = Uri.parse(docUriStr)
            val docId = DocumentsContract.getDocumentId(uri)
            val treeId = DocumentsContract.getTreeDocumentId(uri)
            // The tree root has no parent inside the granted tree.
            if (docId == treeId) return null  // SAF tree root
            // For example, "primary:Music/Album/a.flac" gives "primary:Music/Album". An id with no
            // '/' after index 0 falls back to the tree root.
            val parentId = docId.lastIndexOf('/').let { if (it > 0) docId.substring(0, it) else treeId }
            DocumentsContract.buildDocumentUriUsingTree(uri, parentId).toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Full path of an artwork file [artName] (just a name, or an absolute artPath) relative
     * to the track's [basePath]: absolute passes through; otherwise joined with the source's
     * separator.
     */
    fun artworkPathFor(basePath: String, artName: String): String = when {
        artName.startsWith("content://") -> artName
        // An empty base, as for a top-level SMB parent, yields the bare name.
        basePath.isEmpty() -> artName
        // A backslash, or no separator at all, marks an SMB path. For example, "Music\Album" + "cover.jpg" gives
        // "Music\Album\cover.jpg".
        basePath.contains('\\') || !basePath.contains('/') -> "$basePath\\$artName"
        else -> "$basePath/$artName"
    }
}
