/*
 * Holds composable lambdas as properties of one object, so the file browser screen can pass the
 * same instances each time for its search placeholder and its top-bar icons. Each lambda looks up
 * its text through stringResource when it is composed, not when the object is created.
 */
package ru.minevo.ui.filebrowser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import androidx.compose.ui.res.stringResource

import ru.minevo.ui.R

/** Shared composable lambdas used by the file browser screen. */
object ComposableSingletonsFileBrowserScreenKt {
    /**
     * Shows the search hint string, which searchIcon also uses as its content description.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.file_browser_search_hint))
    }

    /**
     * Uses the auto-mirrored arrow, so it flips in right-to-left layouts.
     */
    internal val closeSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(id = R.string.file_browser_back)
        )
    }

    /**
     * Same back arrow and description as closeSearchIcon, held as a separate instance.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(id = R.string.file_browser_back)
        )
    }

    /**
     * Screen readers announce the search hint string for this icon.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = stringResource(id = R.string.file_browser_search_hint)
        )
    }

    /**
     * The swap icon is labelled with the change-source string for accessibility.
     */
    internal val changeSourceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SwapHoriz,
            contentDescription = stringResource(id = R.string.file_browser_change_source)
        )
    }
}
