/*
 * Builds the "About" card on the settings screen and the full-screen pages it opens. AboutSection
 * keeps one nullable page value: the card's rows set it, a when block shows the matching
 * AboutPageDialog, and closing resets it to null. The update and donate rows only show a toast.
 * LicensesList shows each entry of libraryLicenses, and its own nullable selection opens a second
 * dialog that reads that licence's raw text resource.
 */
package ru.minevo.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.minevo.ui.R
import ru.minevo.ui.theme.LocalAppColors

/** The libraries the app is built on, each with the raw resource holding its licence text. */
private val libraryLicenses = listOf(
    LibraryLicense("libusb", "GNU LGPL 2.1", "libusb contributors") to ru.minevo.R.raw.libusb_license,
    LibraryLicense("AndroidX, Jetpack Compose", "Apache 2.0", "The Android Open Source Project") to R.raw.license_apache_2_0,
    LibraryLicense("Kotlin, kotlinx.coroutines", "Apache 2.0", "JetBrains s.r.o.") to R.raw.license_apache_2_0,
    LibraryLicense("Dagger, Hilt", "Apache 2.0", "The Dagger Authors") to R.raw.license_apache_2_0,
    LibraryLicense("OkHttp, Retrofit", "Apache 2.0", "Square, Inc.") to R.raw.license_apache_2_0,
    LibraryLicense("Gson", "Apache 2.0", "Google LLC") to R.raw.license_apache_2_0,
    LibraryLicense("Coil", "Apache 2.0", "Coil Contributors") to R.raw.license_apache_2_0,
    LibraryLicense("SMBJ", "Apache 2.0", "Jeroen van Erp") to R.raw.license_apache_2_0,
    LibraryLicense("jaudiotagger", "GNU LGPL 2.1", "Paul Taylor") to R.raw.license_lgpl_2_1,
    LibraryLicense("Google Play services (Cast)", "Google Terms of Service", "Google LLC") to R.raw.license_google_tos,
)

/**
 * Which page is open; the screen keeps it nullable, and null means none.
 */
private enum class AboutPage { INFO, CHANGELOG, LICENSES }

/** The settings screen's "About" card: app information, changelog and licences pages. */
@Composable
fun AboutSection() {
    // Context for the package manager lookup and for the toasts.
    val context = LocalContext.current
    var page by remember { mutableStateOf<AboutPage?>(null) }
    // Remembered, so the package manager is asked only once while the section stays composed. A
    // null versionName becomes an empty string.
    val version = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    // Read here because stringResource needs a composable context and the toast click lambdas do
    // not have one.
    val updateSoon = stringResource(R.string.settings_update_coming_soon)
    val donateSoon = stringResource(R.string.settings_donate_coming_soon)

    // The card subtitle joins the app name and the formatted version.
    SettingsCard(stringResource(R.string.settings_about), "${stringResource(R.string.about_app_name)} · ${stringResource(R.string.about_version, version)}") {
        // The first three rows only set page; the dialog appears on the next recomposition through
        // the when block below.
        ActionRow(stringResource(R.string.about_app_info_label), stringResource(R.string.about_app_info_subtitle), { page = AboutPage.INFO })
        ActionRow(stringResource(R.string.about_changelog_label), stringResource(R.string.about_changelog_version_1_1_8), { page = AboutPage.CHANGELOG })
        ActionRow(stringResource(R.string.about_licenses_label), stringResource(R.string.about_licenses_subtitle), { page = AboutPage.LICENSES })
        // The update row only shows a toast and opens no page.
        ActionRow(stringResource(R.string.about_update_label), stringResource(R.string.about_update_subtitle), {
            Toast.makeText(context, updateSoon, Toast.LENGTH_SHORT).show()
        })
        // Same for the donate row: a short toast and nothing else.
        ActionRow(stringResource(R.string.about_donate_label), stringResource(R.string.about_donate_subtitle), {
            Toast.makeText(context, donateSoon, Toast.LENGTH_SHORT).show()
        })
    }

    val s = ComposableSingletonsAboutSectionKt
    // Resetting page to null makes the when block below draw no dialog, which closes whichever
    // page is open.
    val close = { page = null }
    // At most one page dialog is composed at a time, because page holds a single value.
    when (page) {
        AboutPage.INFO -> AboutPageDialog(s.appInfoTitle, s.appInfoBackIcon, close, s.appInfoBody)
        AboutPage.CHANGELOG -> AboutPageDialog(s.changelogTitle, s.changelogBackIcon, close, s.changelogBody)
        // Only the licences page builds its body here, passing the scaffold padding on to
        // LicensesList.
        AboutPage.LICENSES -> AboutPageDialog(s.licensesTitle, s.licensesCloseIcon, close) { padding -> LicensesList(padding) }
        null -> Unit
    }
}

/** A full-screen page over the settings: a top bar with its title and close icon, then its body. */
@Composable
private fun AboutPageDialog(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit,
    onClose: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Turning off the platform default width lets the dialog span the full screen width, so it
    // reads as a page rather than a small dialog.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The scaffold's inner padding goes to content, so bodies must apply it to stay clear of
        // the top bar.
        Scaffold(
            topBar = {
                TopAppBar(title = title, navigationIcon = { IconButton(onClick = onClose, content = navigationIcon) })
            },
            content = content,
        )
    }
}

/**
 * Lists the libraries and their licences. Tapping "view full" stores that entry, and a second
 * dialog opens over this one to show the full text.
 */
@Composable
private fun LicensesList(padding: PaddingValues) {
    val c = LocalAppColors.current
    val s = ComposableSingletonsAboutSectionKt
    // Holds the library and raw resource pair whose full text is open; null means no text dialog.
    var fullText by remember { mutableStateOf<Pair<LibraryLicense, Int>?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An intro block comes first, then one card per library.
        item(content = s.licensesIntro)
        items(libraryLicenses) { entry ->
            val (library, _) = entry
            Surface(shape = RoundedCornerShape(12.dp), color = c.surface) {
                Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp)) {
                    Text(library.name, style = MaterialTheme.typography.titleSmall, color = c.onSurface)
                    Text("${library.license} · ${library.holder}", style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
                    // Stores the whole pair, which makes the text dialog below appear.
                    TextButton(onClick = { fullText = entry }) { Text(stringResource(R.string.about_licenses_view_full)) }
                }
            }
        }
        // Spacing and a note under the cards; the trailing spacer keeps the last item off the
        // bottom edge.
        item(content = s.licensesSmallSpacer)
        item {
            Text(stringResource(R.string.about_licenses_lgpl_note), style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
        }
        item(content = s.licensesLargeSpacer)
    }

    // Composed after the list, so this dialog sits above the licences dialog; closing it leaves
    // the list open.
    fullText?.let { (library, rawRes) ->
        val context = LocalContext.current
        // Keyed on the resource id, so the file is read once per licence shown and read again only
        // when another resource is chosen. The use call closes the reader after reading.
        val text = remember(rawRes) {
            context.resources.openRawResource(rawRes).bufferedReader().use { it.readText() }
        }
        // Clearing fullText removes only this dialog.
        AboutPageDialog({ Text(library.name) }, s.secondAppInfoBackIcon, { fullText = null }) { inner ->
            Text(
                text,
                modifier = Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
