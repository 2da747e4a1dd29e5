/*
 * Renders one favorites category from FavoriteCategoryViewModel's uiState. A LaunchedEffect hands
 * the category to the view model, and the list then shows the user folders first and the
 * uncategorized entries after them, or a placeholder when both lists are empty. Taps either play
 * through the view model or navigate through the caller's callbacks. The create-folder and move
 * dialogs appear only while the state's showCreateDialog and showMoveDialog flags are set, and the
 * screen opens and closes them only through view-model calls. folderSummary and FolderPreview turn
 * a music folder's card info into its subtitle and its unfoldable file list.
 */
package ru.minevo.ui.favorites

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.FavoriteTrack
import ru.minevo.core.model.RadioStation
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.categoryLabelRes
import ru.minevo.ui.filebrowser.FormatBadge
import ru.minevo.ui.source.SectionTitle
import ru.minevo.ui.theme.EdgeToEdgeTopBar

/**
 * One favorites category. Tracks and music folders can be sorted into user folders: the folders
 * come first, then the entries outside any folder. Music folders show their card info and can
 * unfold a preview of their files.
 */
@Composable
fun FavoriteCategoryScreen(
    category: FavoriteCategory,
    onBack: () -> Unit = {},
    onOpenFolder: (String, String) -> Unit = { _, _ -> },
    onOpenMusicFolder: (FavoriteMusicFolder) -> Unit = {},
    onOpenDisc: (FavoriteDisc) -> Unit = {},
    viewModel: FavoriteCategoryViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates stop while the screen is below STARTED
    // and resume with the latest value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val cs = MaterialTheme.colorScheme
    // Only tracks and music folders have user folders.
    val hasFolders = category == FavoriteCategory.TRACK || category == FavoriteCategory.FOLDER

    // Keyed on category, so setCategory runs again only when the category changes, not on every
    // recomposition; until the view model emits for it, the list shows whatever uiState currently
    // holds.
    LaunchedEffect(category) { viewModel.setCategory(category) }

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = cs.background) {
                TopAppBar(
                    title = { Text(stringResource(categoryLabelRes(category)), fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { NavigationBackIcon() }
                    },
                    actions = {
                        if (hasFolders) {
                            // This only asks the view model to open the dialog; the dialog itself
                            // appears when uiState.showCreateDialog comes back true.
                            IconButton(onClick = viewModel::showCreateDialog) {
                                Icon(
                                    Icons.Rounded.CreateNewFolder,
                                    stringResource(R.string.favorites_create_folder_title),
                                    tint = cs.primary,
                                )
                            }
                        }
                    },
                    windowInsets = WindowInsets(0),
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
                )
            }
        },
    ) { padding ->
        if (uiState.folders.isEmpty() && uiState.uncategorizedItems.isEmpty()) {
            // The placeholder needs both lists empty; a category with folders but no loose entries
            // still gets the list.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                verticalArrangement = Arrangement.Center,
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
        } else {
            // The bottom content padding is MiniPlayerClearance rather than a fixed dp value, so
            // the last card can scroll past that much space.
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = MiniPlayerClearance),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Folder keys carry a "folder|" prefix, and entry keys use "CATEGORY|id", so a
                // folder id equal to an entry id can't produce duplicate LazyColumn keys, which
                // would throw.
                if (uiState.folders.isNotEmpty()) {
                    item { SectionTitle(stringResource(R.string.favorites_section_folders), Modifier.padding(vertical = 4.dp)) }
                    items(uiState.folders, key = { "folder|${it.id}" }) { folder ->
                        val info = uiState.folderContentInfo[folder.id]
                        // A folder missing from entryCounts is shown as holding 0 elements.
                        FavoriteRow(
                            title = folder.name,
                            subtitle = stringResource(R.string.favorites_element_count, uiState.entryCounts[folder.id] ?: 0),
                            image = info?.artworkUri,
                            icon = Icons.Rounded.FolderOpen,
                            onClick = { onOpenFolder(folder.id, folder.name) },
                            below = {
                                // The newest entries of the folder, then how many more it holds.
                                if (info != null && info.previewItems.isNotEmpty()) {
                                    // For example, itemCount 7 with 3 preview items gives "a, b,
                                    // c" followed by the "and 4 more" text; with 3 of 3 nothing is
                                    // appended, and a negative difference is also ignored.
                                    val more = info.itemCount - info.previewItems.size
                                    Text(
                                        info.previewItems.joinToString(", ") { it.title } +
                                            if (more > 0) " " + stringResource(R.string.favorites_and_more_elements, more) else "",
                                        Modifier.padding(start = 64.dp, end = 12.dp, bottom = 8.dp),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = cs.onSurfaceVariant,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            },
                        ) {
                            // Folders get only a delete action; they can't be played or moved.
                            RowAction(Icons.Rounded.Delete, R.string.favorites_delete) { viewModel.deleteFolder(folder.id) }
                        }
                    }
                    // The "uncategorized" header sits inside the folders branch, so when there are
                    // no folders the entries are listed with no header at all.
                    if (uiState.uncategorizedItems.isNotEmpty()) {
                        item { SectionTitle(stringResource(R.string.favorites_uncategorized), Modifier.padding(top = 12.dp, bottom = 4.dp)) }
                    }
                }
                items(uiState.uncategorizedItems, key = { "${it.entry.category.name}|${it.entry.id}" }) { item ->
                    val entry = item.entry
                    // Only FOLDER entries are decoded as music folders; if the JSON can't be read
                    // this is null, and the row then has no play button and its tap does nothing.
                    val musicFolder = if (entry.category == FavoriteCategory.FOLDER) entry.data<FavoriteMusicFolder>() else null
                    // Card info is looked up by entry id; when it is absent the row falls back to
                    // the item's own subtitle and artwork and shows no preview.
                    val info = uiState.folderCardInfo[entry.id]
                    // Saved per entry id, so the unfolded state survives configuration changes and
                    // resets if the row is bound to a different entry.
                    var expanded by rememberSaveable(entry.id) { mutableStateOf(false) }
                    // The image falls back from the card's artwork to the item's artwork to the
                    // favicon; ifBlank turns a blank favicon into null so FavoriteRow draws the
                    // category icon instead.
                    FavoriteRow(
                        title = item.title,
                        subtitle = info?.let { folderSummary(it.trackCount, it.subfolderCount, it.totalSizeBytes) } ?: item.subtitle,
                        image = info?.artworkUri ?: item.artworkUri ?: item.favicon.ifBlank { null },
                        icon = categoryIcon(entry.category),
                        isPlaying = when (entry.category) {
                            // A station counts as playing when its entry id equals the active
                            // stream URL held in state.
                            FavoriteCategory.RADIO -> entry.id == uiState.activeRadioStreamUrl
                            // Tracks are matched by title, so every track entry sharing the
                            // playing title is highlighted.
                            FavoriteCategory.TRACK -> item.title == uiState.currentPlayingTrack
                            else -> false
                        },
                        onClick = {
                            when (entry.category) {
                                // Radio and track taps play through the view model; if the stored
                                // JSON fails to decode, the tap is ignored.
                                FavoriteCategory.RADIO -> entry.data<RadioStation>()?.let(viewModel::playRadioStation)
                                FavoriteCategory.TRACK -> entry.data<FavoriteTrack>()?.let(viewModel::playTrack)
                                // Discs and music folders navigate instead of playing; their
                                // separate play buttons are below in the actions slot.
                                FavoriteCategory.DISC -> item.disc?.let(onOpenDisc)
                                FavoriteCategory.FOLDER -> musicFolder?.let(onOpenMusicFolder)
                            }
                        },
                        below = {
                            if (info != null && info.previewFileNames.isNotEmpty()) {
                                // The expanded flag lives in this row's saveable state;
                                // FolderPreview only reads it and asks for a flip.
                                FolderPreview(info, expanded) { expanded = !expanded }
                            }
                        },
                    ) {
                        // A row gets a play button only when it carries a disc or a decoded music
                        // folder.
                        item.disc?.let { disc ->
                            RowAction(Icons.Rounded.PlayArrow, R.string.favorites_play) { viewModel.playDisc(disc) }
                        }
                        musicFolder?.let { folder ->
                            RowAction(Icons.Rounded.PlayArrow, R.string.favorites_play) { viewModel.playMusicFolder(folder) }
                        }
                        // Moving is offered only in categories with user folders and only when at
                        // least one folder exists, since the move dialog lists folders and has
                        // nothing else to pick.
                        if (hasFolders && uiState.folders.isNotEmpty()) {
                            RowAction(Icons.AutoMirrored.Rounded.DriveFileMove, R.string.favorites_move_to_folder) {
                                // Only the entry id goes here, and moveToFolder later receives
                                // only a folder id, so the view model must keep the entry id
                                // between these two calls.
                                viewModel.showMoveDialog(entry.id)
                            }
                        }
                        // Removal passes just the id; the category is implied by the screen's
                        // current category.
                        RowAction(Icons.Rounded.Delete, R.string.favorites_delete) { viewModel.removeEntry(entry.id) }
                    }
                }
            }
        }
    }

    // The dialog exists only while the state flag is set, so the name field below is created fresh
    // each time it opens.
    if (uiState.showCreateDialog) {
        // Because this sits inside the if, the saved name is dropped when the dialog closes and
        // starts empty the next time.
        var name by rememberSaveable { mutableStateOf("") }
        // The create button is enabled only for a non-blank name, and the name is trimmed before
        // it is sent, so createFolder never receives an empty or padded name.
        AlertDialog(
            onDismissRequest = viewModel::dismissCreateDialog,
            title = { Text(stringResource(R.string.favorites_create_folder_title)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = { Text(stringResource(R.string.favorites_folder_name_hint)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = { viewModel.createFolder(name.trim()) }, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.favorites_create))
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissCreateDialog) { Text(stringResource(R.string.favorites_cancel)) }
            },
        )
    }

    // Picking a folder row moves the entry at once; there is no confirm button, only cancel.
    if (uiState.showMoveDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissMoveDialog,
            title = { Text(stringResource(R.string.favorites_move_to_folder_title)) },
            text = {
                Column {
                    // Every user folder in state is listed.
                    uiState.folders.forEach { folder ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.moveToFolder(folder.id) }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.FolderOpen, null, Modifier.size(20.dp), tint = cs.primary)
                            Spacer(Modifier.width(12.dp))
                            Text(folder.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = viewModel::dismissMoveDialog) { Text(stringResource(R.string.favorites_cancel)) }
            },
        )
    }
}

/** "12 tracks · 2 subfolders · 1.2 GB": no subfolders and an unknown size are left out. */
@Composable
internal fun folderSummary(trackCount: Int, subfolderCount: Int, sizeBytes: Long): String {
    val context = LocalContext.current
    // listOfNotNull drops the absent parts before joining. For example, 12 tracks, 0 subfolders
    // and 0 bytes yield just the track label; the track count is always included, even at 0.
    return listOfNotNull(
        countLabel(trackCount, R.string.favorites_track_one, R.string.favorites_track_few, R.string.favorites_track_many),
        if (subfolderCount > 0) {
            countLabel(
                subfolderCount,
                R.string.favorites_subfolder_one, R.string.favorites_subfolder_few, R.string.favorites_subfolder_many,
            )
        } else {
            null
        },
        if (sizeBytes > 0) Formatter.formatShortFileSize(context, sizeBytes) else null,
    ).joinToString(" · ")
}

/** The music folder's first files with their format and size, unfolded on demand. */
@Composable
private fun FolderPreview(info: MusicFolderCardInfo, expanded: Boolean, onToggle: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    // The button's label and the expanded flag come from the caller, which owns the state;
    // onToggle asks the caller to flip it.
    TextButton(onClick = onToggle, modifier = Modifier.padding(start = 52.dp)) {
        Text(stringResource(if (expanded) R.string.favorites_collapse else R.string.favorites_show_contents))
    }
    if (expanded) {
        Column(
            Modifier.padding(start = 64.dp, end = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Sizes and formats are read by the same index as the names, and a shorter list is
            // tolerated: a missing size counts as 0 and is hidden, and a missing format shows no
            // badge.
            info.previewFileNames.forEachIndexed { i, name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        name,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = cs.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val size = info.previewFileSizes.getOrElse(i) { 0L }
                    if (size > 0) {
                        Text(
                            Formatter.formatShortFileSize(context, size),
                            Modifier.padding(horizontal = 6.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = cs.onSurfaceVariant,
                        )
                    }
                    info.previewFileFormats.getOrNull(i)?.let { FormatBadge(it) }
                }
            }
            // For example, 20 tracks with 5 previewed names gives "and 15 more"; when the names
            // cover all the tracks, or outnumber them, the line is hidden.
            val more = info.trackCount - info.previewFileNames.size
            if (more > 0) {
                Text(
                    stringResource(R.string.favorites_and_more_tracks, more),
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.onSurfaceVariant,
                )
            }
        }
    }
}
