package ru.minevo.ui.library

import android.net.Uri

/**
 * Defaults let callers omit artwork, parent name and subfolder count.
 */
data class LibraryFolder(
    val path: String,              // полный виртуальный путь
    val name: String,              // последняя секция пути
    val trackCount: Int,
    val artworkUri: Uri? = null,
    /** Имя родительской папки. */
    val parentName: String? = null,
    /** Количество прямых подпапок. */
    val subFolderCount: Int = 0,
)
