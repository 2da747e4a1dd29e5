package ru.minevo.ui.settings

/**
 * Open-source library credit: library name, license and copyright holder.
 */
data class LibraryLicense(
    val name: String,
    val license: String,
    val holder: String,
)
