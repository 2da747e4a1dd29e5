/*
 * Stand-in for Android's MediaStore provider, which the host here, Robolectric, does not have. It
 * takes what an app saves to the public Downloads collection: an insert names a new file (its
 * display name under its relative path), which it creates in a folder and answers with a content
 * URI, and opening that URI gives the file for writing or reading. The tests register it under
 * MediaStore.AUTHORITY; the folder is the system property `minevo.mediastore.root`, else `media` in
 * the app's files folder.
 */
package ru.minevo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreDownloadsProvider : ContentProvider() {

    private lateinit var folder: File
    private val files = ConcurrentHashMap<Long, File>()
    private val nextId = AtomicLong(1)

    override fun onCreate(): Boolean {
        folder = File(System.getProperty(ROOT_PROPERTY) ?: File(context!!.filesDir, "media").path)
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: throw IllegalArgumentException("No name")
        val dir = File(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()).apply { mkdirs() }
        val file = File(dir, name).apply { createNewFile() }
        val id = nextId.getAndIncrement()
        files[id] = file
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files[ContentUris.parseId(uri)] ?: throw FileNotFoundException("Not inserted: $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = throw UnsupportedOperationException("Not used")

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not used")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Not used")

    companion object {
        const val ROOT_PROPERTY = "minevo.mediastore.root"
    }
}
