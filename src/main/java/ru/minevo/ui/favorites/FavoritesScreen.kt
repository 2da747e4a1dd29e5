/*
 * Builds the favorites hub from FavoritesViewModel's uiState. The first list item is a grid of
 * four category tiles with counts, two per row, followed by either an empty placeholder or the
 * recently added entries. Taps on tiles and on disc and folder rows go to the caller's navigation
 * callbacks, while stations, tracks and the play buttons go through the view model. This file also
 * holds the helpers shared with the category screen: categoryIcon, the JSON decoding extension,
 * countLabel, RowAction and FavoriteRow.
 */
package ru.minevo.ui.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.CellTower
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteEntry
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.RadioStation
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.categoryLabelRes
import ru.minevo.ui.source.SectionTitle
import ru.minevo.ui.theme.EdgeToEdgeTopBar

/**
 * Favorites hub: one tile per category with its count, then the recently added entries. A station
 * or a track plays on click, a disc or a music folder opens; discs and folders also have a play
 * button.
 */
@Composable
fun FavoritesScreen(
    onOpenCategory: (FavoriteCategory) -> Unit = {},
    onOpenDisc: (FavoriteDisc) -> Unit = {},
    onOpenMusicFolder: (FavoriteMusicFolder) -> Unit = {},
    viewModel: FavoritesViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection, so updates pause while the screen is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val cs = MaterialTheme.colorScheme

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = cs.background) {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.Favorite, null, Modifier.size(24.dp), tint = cs.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.favorites_title), fontWeight = FontWeight.Bold)
                        }
                    },
                    windowInsets = WindowInsets(0),
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
                )
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = MiniPlayerClearance),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                // The tile order here fixes the grid: radio and folders on the first row, discs
                // and tracks on the second.
                val tiles = listOf(
                    FavoriteCategory.RADIO to countLabel(
                        uiState.radioCount,
                        R.string.favorites_radio_one, R.string.favorites_radio_few, R.string.favorites_radio_many,
                    ),
                    FavoriteCategory.FOLDER to countLabel(
                        uiState.foldersCount,
                        R.string.favorites_element_many, R.string.favorites_element_many, R.string.favorites_element_many,
                    ),
                    FavoriteCategory.DISC to countLabel(
                        uiState.discsCount,
                        R.string.favorites_disc_one, R.string.favorites_disc_few, R.string.favorites_disc_many,
                    ),
                    FavoriteCategory.TRACK to countLabel(
                        uiState.tracksCount,
                        R.string.favorites_track_one, R.string.favorites_track_few, R.string.favorites_track_many,
                    ),
                )
                // Two tiles per row.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // chunked(2) splits the tiles into rows of two, each taking half the width
                    // through weight(1f); a lone last tile would take the full row width.
                    tiles.chunked(2).forEach { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            pair.forEach { (category, count) ->
                                CategoryTile(category, count, Modifier.weight(1f)) { onOpenCategory(category) }
                            }
                        }
                    }
                }
            }
            // The tiles stay visible above this placeholder; only the recent list is replaced.
            if (uiState.recentItems.isEmpty()) {
                item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Rounded.FavoriteBorder, null, Modifier.size(56.dp), tint = cs.onSurfaceVariant.copy(0.3f))
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.favorites_empty_title),
                            color = cs.onSurfaceVariant.copy(0.5f),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            stringResource(R.string.favorites_empty_subtitle),
                            color = cs.onSurfaceVariant.copy(0.4f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            } else {
                item {
                    SectionTitle(
                        stringResource(R.string.favorites_recently_added),
                        Modifier.padding(top = 12.dp, bottom = 4.dp),
                    )
                }
                // Keys combine category and id, so the same id in two categories does not clash.
                items(uiState.recentItems, key = { "${it.entry.category.name}|${it.entry.id}" }) { item ->
                    val entry = item.entry
                    FavoriteRow(
                        title = item.title,
                        subtitle = item.subtitle,
                        image = item.artworkUri ?: item.favicon.ifBlank { null },
                        icon = categoryIcon(entry.category),
                        isPlaying = entry.category == FavoriteCategory.RADIO && entry.id == uiState.playingStationId,
                        onClick = {
                            when (entry.category) {
                                FavoriteCategory.RADIO -> entry.data<RadioStation>()?.let(viewModel::playRadioStation)
                                FavoriteCategory.TRACK -> entry.data<FavoriteTrack>()?.let(viewModel::playTrack)
                                FavoriteCategory.DISC -> item.disc?.let(onOpenDisc)
                                // An unreadable entry decodes to null, and the tap is ignored.
                                FavoriteCategory.FOLDER -> entry.data<FavoriteMusicFolder>()?.let(onOpenMusicFolder)
                            }
                        },
                    ) {
                        // Discs and music folders get a play button in addition to their tap,
                        // which opens them; the folder's JSON is decoded again here for the
                        // button.
                        when (entry.category) {
                            FavoriteCategory.DISC -> item.disc?.let { disc ->
                                RowAction(Icons.Rounded.PlayArrow, R.string.favorites_play) { viewModel.playDisc(disc) }
                            }
                            FavoriteCategory.FOLDER -> entry.data<FavoriteMusicFolder>()?.let { folder ->
                                RowAction(Icons.Rounded.PlayArrow, R.string.favorites_play) { viewModel.playMusicFolder(folder) }
                            }
                            else -> Unit
                        }
                        RowAction(Icons.Rounded.Delete, R.string.favorites_delete) {
                            // Unlike the category screen, the hub passes the category as well,
                            // since its recent list mixes all categories.
                            viewModel.removeEntry(entry.id, entry.category)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The whole card is the click target for opening the category; count is a label countLabel has
 * already formatted.
 */
@Composable
private fun CategoryTile(category: FavoriteCategory, count: String, modifier: Modifier, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Card(
        modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cs.surfaceVariant),
    ) {
        Column(Modifier.padding(12.dp)) {
            Icon(categoryIcon(category), null, Modifier.size(28.dp), tint = cs.primary)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(categoryLabelRes(category)), fontWeight = FontWeight.SemiBold, color = cs.onSurface)
            Text(count, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
        }
    }
}

/**
 * FavoriteRow picks its playing indicator by comparing its icon with Icons.Rounded.Radio, so the
 * RADIO mapping here also decides which indicator a station gets.
 */
internal fun categoryIcon(category: FavoriteCategory): ImageVector = when (category) {
    FavoriteCategory.RADIO -> Icons.Rounded.Radio
    FavoriteCategory.FOLDER -> Icons.Rounded.Folder
    FavoriteCategory.DISC -> Icons.Rounded.Album
    FavoriteCategory.TRACK -> Icons.Rounded.MusicNote
}

/** The entry's stored model, or null when its JSON is empty or can't be read. */
internal inline fun <reified T> FavoriteEntry.data(): T? =
    runCatching { favoriteGson.fromJson(dataJson, T::class.java) }.getOrNull()

/**
 * "5 tracks": the count with the word form it takes. The one/few/many strings follow the Russian
 * rule (1, 21 → one; 2–4, 22–24 → few; the rest → many); other languages take one only for 1.
 */
@Composable
internal fun countLabel(count: Int, one: Int, few: Int, many: Int): String {
    // Only the language of the first configured locale is checked; any other language gets the
    // simple one-or-many rule.
    val russian = LocalConfiguration.current.locales[0].language == "ru"
    val n10 = count % 10
    val n100 = count % 100
    // With the Russian rule, 21 gives one (n10 1, n100 21), 11 gives many (n100 11), 23 gives few,
    // 13 gives many, and 0 gives many. With any other language only 1 gives one, and 2 gives many,
    // because the few branch requires russian.
    val res = when {
        if (russian) n10 == 1 && n100 != 11 else count == 1 -> one
        russian && n10 in 2..4 && n100 !in 12..14 -> few
        else -> many
    }
    // The number is written as digits followed by the chosen word, for example "5 " plus the many
    // form.
    return "$count ${stringResource(res)}"
}

@Composable
internal fun RowAction(icon: ImageVector, description: Int, onClick: () -> Unit) {
    // Compact 32dp button with an 18dp icon; description is a string resource id, resolved here as
    // the icon's content description.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(icon, stringResource(description), Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One favorites card: an image (a URI, or the icon when there is none), title and subtitle, the
 * trailing buttons, and optional content below the row. The playing card takes primaryContainer.
 */
@Composable
internal fun FavoriteRow(
    title: String,
    subtitle: String,
    image: Any?,
    icon: ImageVector,
    isPlaying: Boolean = false,
    onClick: () -> Unit,
    below: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    // The whole card handles taps, while the IconButtons in the actions slot handle their own
    // clicks.
    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isPlaying) cs.primaryContainer else cs.surfaceVariant),
    ) {
        Row(
            Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // image is passed as-is to Coil as the model, so the callers' Uri or String values
            // both work; null shows the icon tile instead.
            if (image != null) {
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(cs.surface),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(cs.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, Modifier.size(20.dp), tint = cs.primary)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Normal,
                    ),
                    color = cs.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank subtitle takes no line, so the title alone stays vertically centred.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = cs.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // A playing station shows the tower, a playing track the equalizer bars.
            if (isPlaying) {
                // The indicator is chosen by icon identity: the radio icon gets the tower, and any
                // other playing row gets the equalizer bars.
                Icon(
                    if (icon == Icons.Rounded.Radio) Icons.Rounded.CellTower else Icons.Rounded.GraphicEq,
                    null,
                    Modifier.size(20.dp),
                    tint = cs.primary,
                )
            }
            // Actions come after the weighted text column, so they stay at the right edge and long
            // titles are cut with an ellipsis instead.
            actions()
        }
        // The below content is placed in the card's column under the row, spanning the card's full
        // width.
        below()
    }
}
