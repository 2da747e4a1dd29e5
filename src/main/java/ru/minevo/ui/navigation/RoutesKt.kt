/*
 * Defines the fixed bottom bar entries, and the JvmName keeps Java callers on the RoutesKt class.
 * Each entry pairs a top-level route with a label and rounded icon.
 */
@file:JvmName("RoutesKt")

package ru.minevo.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Settings
import ru.minevo.ui.R

/**
 * Five entries in declaration order, each using a top-level Routes constant without placeholders.
 */
val bottomDestinations = listOf(
    BottomDestination(Routes.HOME, R.string.nav_home, Icons.Rounded.Home),
    BottomDestination(Routes.LIBRARY, R.string.nav_library, Icons.Rounded.LibraryMusic),
    BottomDestination(Routes.FAVORITES, R.string.nav_favorites, Icons.Rounded.Favorite),
    BottomDestination(Routes.FILE_BROWSER, R.string.nav_folders, Icons.Rounded.Folder),
    BottomDestination(Routes.SETTINGS, R.string.nav_settings, Icons.Rounded.Settings),
)
