/*
 * Loads every byte behind a URI string through the app's content resolver.
 */
package ru.minevo.ui.library

import android.net.Uri

/** Чтение байт обложки из URI. */
internal class ArtworkReader(
    private val path: String,
    private val model: LibraryViewModel,
) {
    suspend fun read(): ByteArray? {
        // Parse, open and read errors, and a null stream, all yield null.
        return try {
            val uri = Uri.parse(path)
            val stream = model.app.contentResolver.openInputStream(uri)
            stream?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }
}
