/*
 * Renders a browser for one DLNA server's folder tree, driven entirely by the `uiState` of a
 * Hilt-provided `DlnaBrowserViewModel`. Back presses, from both the system gesture and the toolbar
 * arrow, go to the view model first, and the screen leaves through `onBack` only when the view
 * model declines them. The body shows exactly one of four states: loading, error, empty folder, or
 * the content list. The content list puts folders before tracks. Taps and favourite toggles in the
 * list are forwarded as method references to the view model, which produces the next state.
 */
package ru.minevo.ui.dlna

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.MusicOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minevo.core.model.DlnaContainer
import ru.minevo.core.model.DlnaItem
import ru.minevo.ui.R
import ru.minevo.ui.components.AlbumArt
import ru.minevo.ui.filebrowser.FormatBadge
import ru.minevo.ui.formatDuration
import ru.minevo.ui.theme.EdgeToEdgeTopBar
import ru.minevo.ui.theme.LocalAppColors

/**
 * DLNA ContentDirectory browser: navigates the selected server's folder tree.
 */
@Composable
fun DlnaBrowserScreen(
    @Suppress("UNUSED_PARAMETER") udn: String,
    onBack: () -> Unit,
    viewModel: DlnaBrowserViewModel = hiltViewModel(),
) {
    // Two palettes are in use: `colors` (Material scheme) tints text and icons, while `c` (app
    // colours) supplies backgrounds.
    val colors = MaterialTheme.colorScheme
    val c = LocalAppColors.current
    // Collected with lifecycle awareness, so collection pauses while the screen is not at least
    // started, and each new state recomposes the whole screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Always enabled, so system back never bypasses the view model. A `false` from `onBackPressed`
    // is the signal to leave the screen; `true` means the view model handled it itself.
    BackHandler(enabled = true) {
        if (!viewModel.onBackPressed()) onBack()
    }

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = c.background) {
                // `WindowInsets(0)` makes the app bar add no system-bar padding of its own; the
                // surrounding `EdgeToEdgeTopBar` supplies the background colour.
                TopAppBar(
                    title = {
                        Column {
                            // A blank device name, whether empty or only whitespace, falls back to
                            // the generic title string.
                            Text(
                                state.deviceName.ifBlank { stringResource(R.string.dlna_browser_title_fallback) },
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The breadcrumb line is hidden only when the path is a single entry
                            // equal to the localized root label, or when the path is empty. For
                            // example, ["Music"] shows "Music", and ["Root", "Music", "Rock"]
                            // shows "Root / Music / Rock". This check relies on the view model
                            // using the same localized root string.
                            if (state.path.size > 1 ||
                                (state.path.size == 1 && state.path[0] != stringResource(R.string.dlna_browser_root))
                            ) {
                                Text(
                                    text = state.path.joinToString(" / "),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colors.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { if (!viewModel.onBackPressed()) onBack() }) {
                            // The toolbar arrow repeats the `BackHandler` logic, so both back
                            // routes behave identically.
                            Icon(
                                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                                contentDescription = stringResource(R.string.dlna_browser_back),
                                tint = colors.onSurface,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        titleContentColor = colors.onSurface,
                    ),
                    windowInsets = WindowInsets(0),
                )
            }
        },
        containerColor = c.background,
    ) { inner ->
        Box(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize(),
        ) {
            // Branch order matters here. The spinner and the error message replace the list only
            // when nothing is loaded yet, so stale folders and tracks stay visible during a reload
            // or after a failed one. If loading and an error are both set on an empty folder, the
            // spinner wins.
            when {
                state.isLoading && state.containers.isEmpty() && state.items.isEmpty() -> {
                    LoadingState()
                }
                state.error != null && state.containers.isEmpty() && state.items.isEmpty() -> {
                    // The error is re-read after the null check in the branch condition, and its
                    // text is displayed as given.
                    ErrorState(message = state.error!!)
                }
                // Reached only when the folder is neither loading nor failed yet has no containers
                // and no items.
                state.containers.isEmpty() && state.items.isEmpty() -> {
                    EmptyFolderState()
                }
                else -> {
                    // Method references route every row action straight to the view model. The
                    // list itself keeps no state beyond what the favourite sets passed in provide.
                    ContentList(
                        containers = state.containers,
                        items = state.items,
                        favoriteItemIds = state.favoriteItemIds,
                        favoriteFolderIds = state.favoriteFolderIds,
                        onFolderClick = viewModel::openFolder,
                        onTrackClick = viewModel::playItem,
                        onToggleTrackFavorite = viewModel::toggleTrackFavorite,
                        onToggleFolderFavorite = viewModel::toggleFolderFavorite,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen centered spinner with a caption, shown only for the first load of an empty folder.
 */
@Composable
private fun LoadingState() {
    val c = LocalAppColors.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            strokeWidth = 3.dp,
            color = c.primary,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.dlna_browser_loading),
            color = c.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Same centered layout as the empty state, but showing the view model's error text. The horizontal
 * padding keeps long messages off the screen edges.
 */
@Composable
private fun ErrorState(message: String) {
    val c = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Rounded.MusicOff,
            contentDescription = null,
            tint = c.emptyIcon,
            modifier = Modifier.size(48.dp),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            message,
            color = c.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Identical layout to `ErrorState`, but with fixed text for a folder that loaded successfully with
 * nothing in it.
 */
@Composable
private fun EmptyFolderState() {
    val c = LocalAppColors.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Rounded.MusicOff,
            contentDescription = null,
            tint = c.emptyIcon,
            modifier = Modifier.size(48.dp),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.dlna_browser_empty_folder),
            color = c.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Folders come first, then tracks, in one scrolling list. Favorite state is looked up in two sets:
 * folders by id, tracks by resource URL.
 */
@Composable
private fun ContentList(
    containers: List<DlnaContainer>,
    items: List<DlnaItem>,
    favoriteItemIds: Set<String>,
    favoriteFolderIds: Set<String>,
    onFolderClick: (DlnaContainer) -> Unit,
    onTrackClick: (DlnaItem) -> Unit,
    onToggleTrackFavorite: (DlnaItem) -> Unit,
    onToggleFolderFavorite: (DlnaContainer) -> Unit,
) {
    @Suppress("UNUSED_VARIABLE")
    val colors = MaterialTheme.colorScheme
    val c = LocalAppColors.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(c.surface),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Keys are prefixed because `LazyColumn` needs keys that are unique across the whole list.
        // A folder and a track that both have id "42" become "c-42" and "i-42" and so cannot
        // collide.
        items(containers, key = { "c-${it.id}" }) { folder ->
            FolderRow(
                folder = folder,
                isFavorite = folder.id in favoriteFolderIds,
                onClick = { onFolderClick(folder) },
                onToggleFavorite = { onToggleFolderFavorite(folder) },
            )
        }
        // The row key uses the track's id, while its favourite state is matched against `resUrl`,
        // so the two lookups rely on different fields.
        items(items, key = { "i-${it.id}" }) { track ->
            TrackRow(
                item = track,
                isFavorite = track.resUrl in favoriteItemIds,
                onClick = { onTrackClick(track) },
                onToggleFavorite = { onToggleTrackFavorite(track) },
            )
        }
    }
}

/**
 * One folder row. Tapping the row opens the folder, while the trailing heart only toggles the
 * folder's favourite state.
 */
@Composable
private fun FolderRow(
    folder: DlnaContainer,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no artwork, a 48dp placeholder with a 12dp corner radius matches the size and
        // corner of `AlbumArt`, so rows with and without artwork line up. The tile is 12%-alpha
        // primary with a folder icon.
        if (folder.artworkUri != null) {
            AlbumArt(artworkUri = folder.artworkUri, sizeDp = 48, cornerRadius = 12)
        } else {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Folder,
                    contentDescription = null,
                    tint = colors.primary,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 claims all remaining width, which pins the favourite button to the row's end
        // regardless of title length.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = folder.title,
                color = colors.onSurface,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A negative `childCount` hides the count line entirely, while 0 still shows a count.
            // This lets the model mark a count as unknown with a negative value.
            if (folder.childCount >= 0) {
                Text(
                    text = stringResource(R.string.dlna_browser_items_count, folder.childCount),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        IconButton(
            onClick = onToggleFavorite,
            modifier = Modifier.size(36.dp),
        ) {
            // The icon shape, accessibility label and tint all switch together on `isFavorite`: a
            // filled pink heart when favourited, and an outlined heart in the variant colour
            // otherwise.
            Icon(
                imageVector = if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = stringResource(
                    if (isFavorite) R.string.dlna_browser_remove_favorite else R.string.dlna_browser_add_favorite,
                ),
                tint = if (isFavorite) Color(0xFFE91E63) else colors.onSurfaceVariant,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * One track row at a fixed 52dp height. Tapping plays the item, and the trailing heart toggles its
 * favourite state.
 */
@Composable
private fun TrackRow(
    item: DlnaItem,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AlbumArt(artworkUri = item.artworkUri, sizeDp = 46, cornerRadius = 8)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `fill = false` lets the title shrink and ellipsize without reserving extra
                // space. Short titles keep the format badge right beside them, and long ones
                // cannot push it out of the row.
                Text(
                    text = item.title,
                    color = colors.onSurface,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                FormatBadge(format = item.audioFormat)
            }
            // The fallback chain is artist, then album, then the unknown-artist string. A track
            // with a blank artist and album "Live" shows "Live".
            val artistAlbum = item.artist.ifBlank { item.album.ifBlank { stringResource(R.string.dlna_browser_unknown_artist) } }
            // The separator and duration are appended only for a positive length, so a track with
            // 0 ms shows just the artist or album text.
            val duration = if (item.durationMs > 0L) " · ${formatDuration(item.durationMs)}" else ""
            Text(
                text = artistAlbum + duration,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        IconButton(
            onClick = onToggleFavorite,
            modifier = Modifier.size(36.dp),
        ) {
            Icon(
                imageVector = if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = stringResource(
                    if (isFavorite) R.string.dlna_browser_remove_favorite else R.string.dlna_browser_add_favorite,
                ),
                tint = if (isFavorite) Color(0xFFE91E63) else colors.onSurfaceVariant,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * A thin outline-coloured rule inset 64dp from the start. That equals the folder row's 16dp
 * padding plus its 48dp artwork, so the rule begins at the end of the artwork column.
 */
@Composable
private fun ListDivider() {
    val c = LocalAppColors.current
    HorizontalDivider(
        modifier = Modifier.padding(start = 64.dp, end = 12.dp),
        thickness = 1.dp,
        color = c.outline,
    )
}
