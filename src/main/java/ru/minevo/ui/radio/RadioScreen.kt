/*
 * Renders the internet radio browser as a view over RadioViewModel that keeps no data of its own.
 * The screen collects one RadioUiState, and every tap or keystroke goes back as a view-model call,
 * so the UI never edits the list, the filters or the selection itself. RadioScreen stacks the
 * search field, the Filters row and a body box that shows a spinner, an empty or error message, or
 * the paged station list. It also lays the server picker dialog over everything while the state
 * asks for it. StationRow draws one station with its playing highlight and favourite toggle, and
 * bitrateLabel turns a kbps threshold into the text shared by the filter chip and its menu.
 */
package ru.minevo.ui.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minevo.core.model.RadioStation
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.components.AlbumArt
import ru.minevo.ui.theme.EdgeToEdgeTopBar
import ru.minevo.ui.theme.LocalAppColors

/** Minimum bitrates offered by the filter; 0 means any, the highest reads as hi-res. */
private val bitrateOptions = listOf(0, 128, 192, 256, 320)

/**
 * Maps a minimum bitrate to its label, checking the two ends before formatting. Any value at or
 * below zero reads as "any", and anything at or above the last option (320) reads as hi-res. Only
 * values in between are formatted with their number, so 0 gives the "any" string, 192 gives the
 * format string filled with 192, and 320 gives the hi-res string.
 */
@Composable
private fun bitrateLabel(kbps: Int): String = when {
    // The less-or-equal test makes negative values read as "any" too, not only the 0 option.
    kbps <= 0 -> stringResource(R.string.radio_bitrate_any)
    // Compared against bitrateOptions.last(), so appending a higher option moves the hi-res
    // threshold with it.
    kbps >= bitrateOptions.last() -> stringResource(R.string.radio_bitrate_hires)
    else -> stringResource(R.string.radio_bitrate_format, kbps)
}

/**
 * Internet radio directory: search by name, country, tag and minimum bitrate, load further pages,
 * choose the directory server, play and favourite stations.
 */
@Composable
fun RadioScreen(
    viewModel: RadioViewModel = hiltViewModel(),
) {
    // Theme colours from LocalAppColors, reused by every element below.
    val c = LocalAppColors.current
    // Collection stops while the lifecycle is below STARTED, and each new state object recomposes
    // the screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // The top bar, the body and the dialog below all draw from the same state snapshot in one
    // pass.
    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = c.background) {
                // The insets are set to zero because EdgeToEdgeTopBar wraps the bar, so the
                // status-bar inset is not added twice.
                TopAppBar(
                    title = { Text(stringResource(R.string.radio_title), fontWeight = FontWeight.SemiBold) },
                    actions = {
                        IconButton(onClick = { viewModel.onShowServerDialog(true) }) {
                            // Opens the server picker by flipping the view-model flag; the dialog
                            // itself is drawn at the end of RadioScreen.
                            Icon(Icons.Rounded.Dns, contentDescription = stringResource(R.string.radio_server))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = c.background, titleContentColor = c.onSurface),
                    windowInsets = WindowInsets(0),
                )
            }
        },
        containerColor = c.background,
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // The field shows state.query and forwards each edit, so typed text only appears once
            // the view model stores it back in the state.
            OutlinedTextField(
                value = state.query,
                onValueChange = viewModel::onQueryChanged,
                placeholder = { Text(stringResource(R.string.radio_search_hint)) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )
            // Country, bitrate and tag selectors sit between the search field and the results.
            Filters(state, viewModel)
            // The box fills the rest of the column so the spinner and the empty message can be
            // centred in the leftover space.
            Box(Modifier.fillMaxSize()) {
                // Branch order matters: with no stations and a load running, the spinner wins.
                // With no stations and nothing loading, the message shows. Once any station exists
                // the list is kept even while loading, and the footer shows the progress instead.
                // For example, stations empty with isLoading true gives the spinner, and twenty
                // stations with isLoading true gives the list.
                when {
                    // Only the first, empty load gets the full-screen spinner.
                    state.stations.isEmpty() && state.isLoading ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = c.primary)
                    // Reached when loading has finished and the list is still empty, whether or
                    // not an error was recorded.
                    state.stations.isEmpty() -> Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Decorative icon, so it has no content description.
                        Icon(Icons.Rounded.Radio, contentDescription = null, tint = c.emptyIcon, modifier = Modifier.size(48.dp))
                        // Gap between the icon and the title.
                        Spacer(Modifier.height(10.dp))
                        // A non-null error switches the title to the error string; otherwise the
                        // plain "empty" title is shown.
                        Text(
                            stringResource(if (state.error != null) R.string.radio_error else R.string.radio_empty),
                            color = c.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The error message itself is shown as the subtitle when there is one,
                        // otherwise a hint string.
                        Text(
                            state.error ?: stringResource(R.string.radio_empty_hint),
                            color = c.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 4.dp, bottom = MiniPlayerClearance),
                    ) {
                        // No item key is given, so rows are identified by their position in
                        // state.stations.
                        items(state.stations) { station ->
                            StationRow(
                                station = station,
                                isPlaying = station.stationUuid == state.playingStationId,
                                isFavorite = station.stationUuid in state.favoriteStationIds,
                                onClick = { viewModel.playStation(station) },
                                onToggleFavorite = { viewModel.toggleFavorite(station) },
                            )
                        }
                        // Another page is offered while the last one came back full.
                        if (state.hasMore) {
                            // The fixed "more" key keeps the footer's identity apart from the
                            // station rows.
                            item(key = "more") {
                                // Centres either the small spinner or the button in a full-width
                                // footer.
                                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                    // While a page is loading, the button is swapped for a
                                    // spinner, so loadMore cannot be tapped again until isLoading
                                    // clears.
                                    if (state.isLoading) {
                                        // A smaller spinner and stroke than the full-screen one,
                                        // sized to fit the footer.
                                        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = c.primary)
                                    } else {
                                        // Passes a reference to the view model's loadMore, so
                                        // tapping requests the next page.
                                        OutlinedButton(onClick = viewModel::loadMore) {
                                            // Button label for fetching another page.
                                            Text(stringResource(R.string.radio_load_more))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown only while the state flag is set. Both a dismissal and the OK button
    // clear the flag through onShowServerDialog(false).
    if (state.showServerDialog) {
        // The dialog stays open after a server is picked, so the choice can be changed before
        // confirming with OK.
        AlertDialog(
            onDismissRequest = { viewModel.onShowServerDialog(false) },
            title = { Text(stringResource(R.string.radio_server_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The list is a plain scrolling Column, not a lazy list, so every server is
                    // composed at once.
                    state.servers.forEach { server ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(selected = server == state.currentServer, onClick = { viewModel.onServerChanged(server) }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Both the row and the radio button send the same server, and a row is
                            // marked selected when its string equals state.currentServer.
                            RadioButton(selected = server == state.currentServer, onClick = { viewModel.onServerChanged(server) })
                            // Long server names are cut to one line with an ellipsis.
                            Text(server, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.onShowServerDialog(false) }) { Text(stringResource(R.string.radio_ok)) }
            },
        )
    }
}

/**
 * Country and bitrate menus, then the tags; tapping the selected tag again clears it.
 */
@Composable
private fun Filters(state: RadioUiState, viewModel: RadioViewModel) {
    // The menu open flags are local remembered state, not view-model state, and they reset
    // whenever Filters leaves composition.
    var countryMenu by remember { mutableStateOf(false) }
    // Same pattern for the bitrate menu, kept separate so only one menu opens from its own chip.
    var bitrateMenu by remember { mutableStateOf(false) }
    // One horizontally scrolling row holds the two menu chips first, followed by every tag.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The Box anchors the dropdown to the country chip.
        item(key = "country") {
            Box {
                // The chip label shows the selected country, or the "all" string when
                // selectedCountry is null.
                AssistChip(
                    onClick = { countryMenu = true },
                    label = {
                        Text("${stringResource(R.string.radio_country_hint)}: ${state.selectedCountry ?: stringResource(R.string.radio_country_all)}")
                    },
                    trailingIcon = { Icon(Icons.Rounded.ArrowDropDown, contentDescription = null) },
                )
                // Dismissing the menu only closes it and leaves the selection unchanged.
                DropdownMenu(expanded = countryMenu, onDismissRequest = { countryMenu = false }) {
                    // The "all" entry sends null, the same value that makes the chip label read
                    // "all".
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.radio_country_all)) },
                        onClick = { countryMenu = false; viewModel.onCountryChanged(null) },
                    )
                    // Each handler closes the menu before reporting the choice, so it never stays
                    // open after a pick.
                    state.countries.forEach { country ->
                        DropdownMenuItem(
                            text = { Text(country) },
                            onClick = { countryMenu = false; viewModel.onCountryChanged(country) },
                        )
                    }
                }
            }
        }
        // Built the same way as the country chip, but the label goes through bitrateLabel.
        item(key = "bitrate") {
            // Anchor for the bitrate dropdown.
            Box {
                // The chip shows the current state.minBitrate through the same labels as the menu
                // entries, so a stored 0 reads as "any".
                AssistChip(
                    onClick = { bitrateMenu = true },
                    label = { Text("${stringResource(R.string.radio_bitrate_label)}: ${bitrateLabel(state.minBitrate)}") },
                    trailingIcon = { Icon(Icons.Rounded.ArrowDropDown, contentDescription = null) },
                )
                // Dismissing closes the menu without changing the minimum bitrate.
                DropdownMenu(expanded = bitrateMenu, onDismissRequest = { bitrateMenu = false }) {
                    // One entry per bitrateOptions value, in list order, each sending its raw kbps
                    // number.
                    bitrateOptions.forEach { kbps ->
                        DropdownMenuItem(
                            text = { Text(bitrateLabel(kbps)) },
                            onClick = { bitrateMenu = false; viewModel.onBitrateChanged(kbps) },
                        )
                    }
                }
            }
        }
        // Keys are prefixed with "tag:" so a tag named "country" or "bitrate" cannot clash with
        // the two menu chips. A chip is selected when it equals state.selectedTag, and every tap
        // sends the tag unchanged.
        items(state.tags, key = { "tag:$it" }) { tag ->
            FilterChip(
                selected = tag == state.selectedTag,
                onClick = { viewModel.onTagChanged(tag) },
                label = { Text(tag) },
            )
        }
    }
}

/**
 * Draws one station: artwork, a name line, a detail line and the favourite toggle. The whole row
 * plays the station, while the heart button sends only the favourite toggle.
 */
@Composable
private fun StationRow(
    station: RadioStation,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // Colours for the name, the detail line and the heart tint.
    val c = LocalAppColors.current
    // The click handler is applied before the padding, so the ripple and tap area cover the padded
    // edges too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank favicon is passed as null rather than as an empty URI.
        AlbumArt(artworkUri = station.favicon.ifBlank { null }, sizeDp = 46, cornerRadius = 8)
        // Gap between the artwork and the text column.
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column all width left after the artwork and the button, so
        // long names ellipsize before reaching the heart.
        Column(Modifier.weight(1f)) {
            // The playing station's name is drawn in the primary colour and bold; every other
            // station uses medium weight.
            Text(
                station.name,
                color = if (isPlaying) c.primary else c.onSurface,
                fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Country, codec and bitrate; the parts the directory leaves empty are skipped.
            Text(
                listOf(
                    station.country,
                    station.codec,
                    if (station.bitrate > 0) stringResource(R.string.radio_bitrate_format, station.bitrate) else "",
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = c.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The button is 36dp, below the default icon button size, to keep rows compact.
        IconButton(onClick = onToggleFavorite, modifier = Modifier.size(36.dp)) {
            // The content description names the action a tap will perform, add or remove, not the
            // current state.
            Icon(
                if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = stringResource(if (isFavorite) R.string.radio_remove_favorite else R.string.radio_add_favorite),
                tint = if (isFavorite) Color(0xFFE91E63) else c.onSurfaceVariant,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
