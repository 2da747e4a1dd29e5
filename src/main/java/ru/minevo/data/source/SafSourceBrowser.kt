/*
 * Browses and reads music stored in an Android Storage Access Framework tree, using
 * ContentResolver queries on DocumentsContract URIs. listFolder queries a directory's children
 * once and sorts them into subfolders, audio files and the best-ranked folder artwork. It then
 * runs one more child query per subfolder to drop subfolders that have no subfolder or audio among
 * their own children. Entry paths are document URIs built from the configured tree, so openSource,
 * openRange, readSmallFile and findFolderArtwork parse them back and open them directly. Most
 * failures become a null result, or a size of -1, instead of an exception.
 */
package ru.minevo.data.source

import android.content.ContentResolver
import android.content.Context
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FolderArtwork
import ru.minevo.core.repository.FolderEntry
import ru.minevo.core.repository.FolderListing
import ru.minevo.core.repository.MusicSourceBrowser
import ru.minevo.core.repository.OpenedSource
import ru.minevo.core.repository.StreamRange

/**
 * {@link MusicSourceBrowser} for a Storage Access Framework tree
 * ({@link android.net.Uri} stored in {@link ru.minevo.core.model.MusicSourceConfig.Saf#treeUri}).
 *
 * Entry paths ({@link FolderEntry#path} / {@link AudioEntry#path}) are document URIs built
 * from the tree, so they can be parsed and opened directly.
 */
@Singleton
class SafSourceBrowser @Inject constructor(
    @ApplicationContext private val context: Context,
) : MusicSourceBrowser {

    /**
     * Lists one directory on the IO dispatcher. It returns null when the config is not a Saf
     * config, when the tree URI cannot be parsed, or when the child query throws.
     */
    override suspend fun listFolder(
        config: MusicSourceConfig,
        path: String?,
    ): FolderListing? = withContext(Dispatchers.IO) {
        val cfg = config as? MusicSourceConfig.Saf ?: return@withContext null
        val treeUri = runCatching { android.net.Uri.parse(cfg.treeUri) }.getOrNull()
            ?: return@withContext null

        // A null path means the root document of the tree. Any other path is parsed as a document
        // URI, such as one returned by an earlier listing.
        val dirDocUri = path?.let(android.net.Uri::parse)
            ?: DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri),
            )

        val resolver = context.contentResolver
        // If the display-name query fails or returns no row, the configured display name is used
        // instead.
        val urlName = documentName(resolver, dirDocUri) ?: cfg.displayName

        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri, DocumentsContract.getDocumentId(dirDocUri),
        )

        val folders = mutableListOf<FolderEntry>()
        val files = mutableListOf<AudioEntry>()
        var artworkPath: String? = null
        // The search starts at Int.MAX_VALUE so that any matching artwork wins at first. After
        // that, only a strictly lower priority replaces it, so on a tie the row seen first is
        // kept.
        var artworkPriority = Int.MAX_VALUE
        runCatching {
            resolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE,
                ),
                null, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Columns are read by their position in the projection above: 0 is the id, 1
                    // the display name, 2 the MIME type and 3 the size. Rows with no display name
                    // are skipped.
                    val id = cursor.getString(0)
                    val name = cursor.getString(1) ?: continue
                    val mime = cursor.getString(2).orEmpty()
                    val size = cursor.getLong(3)
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id)
                    // A missing MIME type becomes an empty string, so the row is treated as a file
                    // and not as a directory.
                    val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                    when {
                        isDir -> folders += FolderEntry(path = docUri.toString(), name = name)
                        // The audio check comes before the artwork check, so a name that passes
                        // both is listed as audio. Only the last extension is removed:
                        // "Track.01.flac" gives the name "Track.01" and the extension "flac".
                        isAudio(name) -> files += AudioEntry(
                            path = docUri.toString(),
                            name = name.substringBeforeLast('.', missingDelimiterValue = name),
                            format = AudioFormat.fromExtension(name),
                            sizeBytes = size,
                            extension = name.substringAfterLast('.', "").lowercase(),
                        )
                        FolderArtwork.matches(name) -> {
                            val priority = FolderArtwork.priority(name)
                            if (priority < artworkPriority) {
                                artworkPriority = priority
                                artworkPath = docUri.toString()
                            }
                        }
                    }
                }
            }
        }.onFailure { return@withContext null }

        // Hide folders that have neither subfolders nor audio files among their direct children.
        val visibleFolders = folders.filter { folder ->
            folderHasAudioContent(resolver, treeUri, folder.path)
        }

        // The parent is derived from the document ID string. canGoUp is false only when this
        // directory is the tree root. Both lists are sorted by lowercased name, so the order
        // ignores case.
        val parentUri = parentDocUri(treeUri, dirDocUri)
        FolderListing(
            path = dirDocUri.toString(),
            name = urlName,
            folders = visibleFolders.sortedBy { it.name.lowercase() },
            files = files.sortedBy { it.name.lowercase() },
            canGoUp = parentUri != null,
            parent = if (path != null) parentUri?.toString() else null,
            artworkPath = artworkPath,
        )
    }

    /**
     * Opens the document read-only. The descriptor is not closed here; it is handed to the
     * returned source. The size may be -1 when the provider cannot report it.
     */
    override suspend fun openSource(
        config: MusicSourceConfig,
        path: String,
    ): OpenedSource? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val docUri = runCatching { android.net.Uri.parse(path) }.getOrNull() ?: return@withContext null
        val pfd = runCatching { resolver.openFileDescriptor(docUri, "r") }.getOrNull()
            ?: return@withContext null
        OpenedSource.Local(
            fdHolder = pfd,
            size = documentSize(resolver, docUri),
        )
    }

    /**
     * Returns a stream positioned at offset that covers at most length bytes. A negative length
     * means "to the end". Example: with a size of 1000, offset 900 and length 500, available is
     * 100, so responseLength is 100.
     */
    override suspend fun openRange(
        config: MusicSourceConfig,
        path: String,
        offset: Long,
        length: Long,
    ): StreamRange? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val docUri = runCatching { android.net.Uri.parse(path) }.getOrNull()
            ?: return@withContext null
        val totalSize = documentSize(resolver, docUri)
        // An unknown size (-1), a negative offset, or an offset at or past the end all give null
        // before any stream is opened.
        if (totalSize < 0 || offset < 0 || offset >= totalSize) return@withContext null
        val available = totalSize - offset
        val responseLength = if (length < 0) available else minOf(length, available)
        val input = runCatching { resolver.openInputStream(docUri) }
            .getOrNull() ?: return@withContext null
        // InputStream.skip may skip fewer bytes than asked, so it is called in a loop. A return of
        // zero or less means no progress, so the stream is closed and null is returned instead of
        // looping forever.
        var toSkip = offset
        while (toSkip > 0) {
            val skipped = input.skip(toSkip)
            if (skipped <= 0) { input.close(); return@withContext null }
            toSkip -= skipped
        }
        // The opened stream, already advanced past offset, is passed on together with
        // responseLength.
        StreamRange(
            streamHolder = BoundedSafStream(input, responseLength),
            length = responseLength,
        )
    }

    /**
     * Reads the whole document into memory with no size limit. An exception, or a null stream from
     * the resolver, gives null.
     */
    override suspend fun readSmallFile(config: MusicSourceConfig, path: String): ByteArray? =
        withContext(Dispatchers.IO) {
            runCatching {
                val docUri = android.net.Uri.parse(path)
                context.contentResolver.openInputStream(docUri)?.use { it.readBytes() }
            }.getOrNull()
        }

    /**
     * Unlike the other overrides, this method does not switch to the IO dispatcher for its query;
     * only the readSmallFile call does. A blank folderPath means the tree root, which is found
     * through the tree document ID of the configured tree URI.
     */
    override suspend fun findFolderArtwork(
        config: MusicSourceConfig,
        folderPath: String,
    ): Pair<String, ByteArray>? {
        val cfg = config as? MusicSourceConfig.Saf ?: return null
        val docUri = runCatching {
            android.net.Uri.parse(folderPath.ifBlank { cfg.treeUri })
        }.getOrNull() ?: return null
        val docId = runCatching {
            if (folderPath.isBlank()) DocumentsContract.getTreeDocumentId(docUri)
            else DocumentsContract.getDocumentId(docUri)
        }.getOrNull() ?: return null
        val treeUri = runCatching { android.net.Uri.parse(cfg.treeUri) }.getOrNull() ?: return null
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        var bestUri: String? = null
        var bestPriority = Int.MAX_VALUE
        // Query failures are swallowed here. bestUri then stays null and the method returns null.
        runCatching {
            context.contentResolver.query(
                childrenUri,
                arrayOf("document_id", "_display_name"),
                null, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0) ?: continue
                    val name = cursor.getString(1) ?: continue
                    if (FolderArtwork.matches(name)) {
                        val priority = FolderArtwork.priority(name)
                        if (priority < bestPriority) {
                            bestPriority = priority
                            bestUri = DocumentsContract.buildDocumentUriUsingTree(
                                treeUri, id,
                            ).toString()
                        }
                    }
                }
            }
        }
        val artworkPath = bestUri ?: return null
        val bytes = readSmallFile(config, artworkPath) ?: return null
        // An artwork file that exists but is empty is treated as absent.
        if (bytes.isEmpty()) return null
        return artworkPath to bytes
    }

    /**
     * Returns -1 when the query throws, returns no cursor, or returns no row.
     */
    private fun documentSize(resolver: ContentResolver, docUri: android.net.Uri): Long =
        runCatching {
            resolver.query(
                docUri, arrayOf(DocumentsContract.Document.COLUMN_SIZE),
                null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else -1L
            } ?: -1L
        }.getOrDefault(-1L)

    /**
     * Only direct children are checked, and the check stops at the first subfolder or audio file.
     * A folder that holds only empty subfolders still counts as having content.
     */
    private fun folderHasAudioContent(
        resolver: ContentResolver,
        treeUri: android.net.Uri,
        folderPath: String,
    ): Boolean {
        val folderUri = runCatching { android.net.Uri.parse(folderPath) }.getOrNull()
            ?: return true // unparseable — keep, prune-by-mistake avoided
        val docId = DocumentsContract.getDocumentId(folderUri)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        return runCatching {
            resolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                ),
                null, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val mime = cursor.getString(0).orEmpty()
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) return@use true
                    val name = cursor.getString(1).orEmpty()
                    if (isAudio(name)) return@use true
                }
                // A null cursor, or an exception from the query, keeps the folder visible (true)
                // instead of hiding it.
                false
            } ?: true
        }.getOrDefault(true)
    }

    /**
     * The extension is the text after the last dot, lowercased; a name with no dot gives an empty
     * extension. ".cue" sheets are accepted along with the supported audio formats.
     */
    private fun isAudio(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in AudioFormat.supportedExtensions || ext == "cue"
    }

    private fun documentName(resolver: ContentResolver, docUri: android.net.Uri): String? =
        runCatching {
            resolver.query(
                docUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null,
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()

    /**
     * Finds the parent by cutting the document ID at its last slash, which relies on path-like
     * IDs. Example: a tree ID of "primary:Music" and a document ID of "primary:Music/Rock/Live"
     * give "primary:Music/Rock". With no slash, or a slash at index 0, the tree root is returned.
     */
    private fun parentDocUri(
        treeUri: android.net.Uri,
        docUri: android.net.Uri,
    ): android.net.Uri? {
        val docId = DocumentsContract.getDocumentId(docUri)
        val treeId = DocumentsContract.getTreeDocumentId(treeUri)
        if (docId == treeId) return null
        val slash = docId.lastIndexOf('/')
        if (slash <= 0) {
            return DocumentsContract.buildDocumentUriUsingTree(treeUri, treeId)
        }
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId.substring(0, slash))
    }

    /**
     * Returns null when DocumentFile.fromTreeUri throws, instead of passing the exception on.
     */
    private fun fromTreeSafely(treeUri: android.net.Uri): DocumentFile? =
        runCatching { DocumentFile.fromTreeUri(context, treeUri) }.getOrNull()
}
