/*
 * Shows the favorites stored in one folder and lets the user open, play, move out or delete each
 * entry. The screen reads a single uiState flow from a Hilt-provided FavoriteFolderViewModel, and
 * every recomposition renders either an empty placeholder or a lazy list made of a count header,
 * one row per item and a trailing spacer. A row click is routed by the entry's category. Folders
 * and discs go to the navigation callbacks, a radio station is decoded from JSON and played
 * through the view model, and a track plays through PlayEntryAction. Each row is highlighted when
 * its radio id equals uiState.playingId.
 */
package ru.minevo.ui.favorites

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CellTower
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.google.gson.Gson
import ru.minevo.core.model.FavoriteCategory
import ru.minevo.core.model.FavoriteDisc
import ru.minevo.core.model.FavoriteMusicFolder
import ru.minevo.core.model.RadioStation
import ru.minevo.ui.R
import ru.minevo.ui.theme.EdgeToEdgeTopBar

/**
 * A single shared Gson instance, internal so the rest of the module can reuse it. Here it decodes
 * a radio entry's dataJson into a RadioStation each time that row is clicked.
 */
internal val favoriteGson = Gson()

/**
 * The folderName parameter is only a fallback title, shown while the state has no name of its own.
 * Every callback defaults to a no-op, so a caller can omit any action it does not handle.
 */
@Composable
fun FavoriteFolderScreen(
    folderId: String,
    folderName: String,
    onBack: () -> Unit = {},
    onMusicFolderClick: (FavoriteMusicFolder) -> Unit = {},
    onDiscClick: (FavoriteDisc) -> Unit = {},
    viewModel: FavoriteFolderViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state it delivers recomposes the whole screen, including the empty or list branch below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val cs = MaterialTheme.colorScheme

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = cs.background) {
                // The bar's own windowInsets are set to zero, so it adds no system-bar padding
                // itself. Its container color and the EdgeToEdgeTopBar background both use
                // cs.background, so the two surfaces match.
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Rounded.FolderOpen,
                                null,
                                modifier = Modifier.size(24.dp),
                                tint = cs.primary,
                            )
                            Spacer(Modifier.width(8.dp))
                            // ifBlank falls back to the navigation argument when the state's name
                            // is empty or whitespace. For example, a state name of "" shows
                            // folderName, and a state name of "Rock" shows "Rock".
                            Text(
                                uiState.folderName.ifBlank { folderName },
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) { NavigationBackIcon() }
                    },
                    windowInsets = WindowInsets(0),
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = cs.background),
                )
            }
        },
    ) { padding ->
        if (uiState.items.isEmpty()) {
            // This branch runs whenever items is empty. The Scaffold padding is applied before
            // centering, so the message sits in the area below the top bar rather than behind it.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon and the two texts fade through alpha values of 0.3, 0.5 and 0.4 of
                    // onSurfaceVariant. This keeps the placeholder visually quieter than real
                    // content.
                    Icon(
                        Icons.Rounded.FolderOff,
                        null,
                        Modifier.size(56.dp),
                        tint = cs.onSurfaceVariant.copy(0.3f),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.favorites_folder_empty),
                        color = cs.onSurfaceVariant.copy(0.5f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        stringResource(R.string.favorites_folder_empty_hint),
                        color = cs.onSurfaceVariant.copy(0.4f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // spacedBy(6.dp) puts gaps between every item the list holds. That includes the count
            // header and the trailing spacer, not only the entry rows.
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                item {
                    // The count is passed to the string resource as its format argument. For
                    // example, a folder with 3 entries of any mix of categories formats the
                    // resource with 3.
                    Text(
                        stringResource(
                            R.string.favorites_element_count,
                            uiState.items.size,
                        ),
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
                // Keys join the category name and the id, so the same id under two categories,
                // such as "RADIO|42" and "DISC|42", still gets two distinct keys. LazyColumn needs
                // every key to be unique. A row counts as playing only when both the id matches
                // playingId and the category is RADIO, so a disc sharing a station's id is
                // never highlighted.
                items(
                    uiState.items,
                    key = { "${it.entry.category.name}|${it.entry.id}" },
                ) { item ->
                    FolderItemRow(
                        item = item,
                        isPlaying = uiState.playingId == item.entry.id &&
                            item.entry.category == FavoriteCategory.RADIO,
                        onClick = {
                            when (item.entry.category) {
                                // A music folder opens from its stored data, which keeps its
                                // source. A disc is rebuilt from the entry id, which is its path,
                                // and the displayed title.
                                FavoriteCategory.FOLDER -> {
                                    // data<FavoriteMusicFolder>() yields a nullable result. When
                                    // it is null, let is skipped and the click does nothing.
                                    item.entry.data<FavoriteMusicFolder>()?.let(onMusicFolderClick)
                                }
                                FavoriteCategory.DISC -> {
                                    onDiscClick(
                                        FavoriteDisc(item.entry.id, item.title),
                                    )
                                }
                                // A radio entry starts playback here instead of navigating. The
                                // station is rebuilt from dataJson on every click, so that field
                                // must hold a serialized RadioStation.
                                FavoriteCategory.RADIO -> {
                                    // The JSON is parsed on every click at the moment of the tap,
                                    // not when the list is built. A change to the stored JSON
                                    // therefore shows up on the next click.
                                    viewModel.playRadioStation(
                                        favoriteGson.fromJson(
                                            item.entry.dataJson,
                                            RadioStation::class.java,
                                        ),
                                    )
                                }
                                // A track plays from its stored data.
                                FavoriteCategory.TRACK -> PlayEntryAction(item, viewModel)()
                            }
                        },
                        onMoveOut = MoveToUncategorizedAction(viewModel, item),
                        onRemove = RemoveEntryAction(viewModel, item),
                    )
                }
                // This adds 100dp of empty scroll space after the last row, so the final entry can
                // scroll up past the bottom edge.
                item { Spacer(Modifier.height(100.dp)) }
            }
        }
    }
}

/**
 * Draws one entry as a clickable Card. It shows a leading image or placeholder, a title and
 * subtitle column, a playing indicator, and move-out and delete buttons. The three actions arrive
 * as ready-made lambdas, so the row never touches the view model. The IconButtons handle their own
 * clicks, so tapping a button does not also fire the card's onClick.
 */
@Composable
private fun FolderItemRow(
    item: RecentFavoriteItem,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onMoveOut: () -> Unit,
    onRemove: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The playing row swaps the card background from surfaceVariant to primaryContainer. Together
    // with the bold title and the tower icon below, this is how playback is shown.
    val bg = if (isPlaying) {
        cs.primaryContainer
    } else {
        cs.surfaceVariant
    }

    Card(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
    ) {
        Row(
            Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-blank favicon is loaded by Coil, cropped into a 40dp rounded square. The
            // surfaceVariant background shows behind the image while it loads or where it is
            // transparent. Any entry without a favicon gets the radio placeholder, whatever its
            // category.
            if (item.favicon.isNotBlank()) {
                AsyncImage(
                    model = item.favicon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(cs.surfaceVariant),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The placeholder keeps the same 40dp rounded size as the image. Rows with and
                // without a favicon therefore align their text at the same offset.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(cs.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Radio,
                        null,
                        Modifier.size(20.dp),
                        tint = cs.primary,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take all width left after the fixed-size image and
            // buttons. This keeps the buttons pinned to the right, and long titles end in an
            // ellipsis instead of pushing them out.
            Column(Modifier.weight(1f)) {
                // The title is limited to one line. Its weight switches between Bold and Normal
                // with isPlaying, so only the highlighted row stands out in text as well as in
                // color.
                Text(
                    item.title,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = if (isPlaying) {
                            FontWeight.Bold
                        } else {
                            FontWeight.Normal
                        },
                    ),
                    color = cs.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle line is emitted only when it is non-blank. Entries without one
                // therefore render as shorter single-line rows.
                if (item.subtitle.isNotBlank()) {
                    Text(
                        item.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = cs.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The tower icon appears only in the playing state, placed just before the two action
            // buttons.
            if (isPlaying) {
                Icon(
                    Icons.Rounded.CellTower,
                    null,
                    Modifier.size(20.dp),
                    tint = cs.primary,
                )
            }
            // Кнопка: убрать из папки
            IconButton(
                onClick = onMoveOut,
                modifier = Modifier.size(32.dp),
            ) {
                // The move-out icon carries a text description from a string resource. It is
                // tinted primary at 70% alpha, so it reads as a softer action than the primary
                // color.
                Icon(
                    Icons.Rounded.Undo,
                    stringResource(R.string.favorites_remove_from_folder),
                    Modifier.size(18.dp),
                    tint = cs.primary.copy(0.7f),
                )
            }
            // Both buttons pass the entry's id and its category.
            IconButton(
                onClick = onRemove,
                modifier = Modifier.size(32.dp),
            ) {
                // The delete icon is tinted onSurfaceVariant at 50% alpha. This makes it the least
                // prominent control in the row.
                Icon(
                    Icons.Rounded.Delete,
                    null,
                    Modifier.size(18.dp),
                    tint = cs.onSurfaceVariant.copy(0.5f),
                )
            }
        }
    }
}
