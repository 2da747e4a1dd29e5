package ru.minevo.ui.filebrowser

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.ui.R
import ru.minevo.ui.miniPlayerClearance
import ru.minevo.ui.theme.EdgeToEdgeTopBar

/**
 * This screen browses one source's folders. sourceId is pushed into the view model on every
 * change, and onChangeSource is the exit to source selection.
 */
@Composable
fun FileBrowserScreen(
    sourceId: String,
    onChangeSource: () -> Unit,
    viewModel: FileBrowserViewModel = hiltViewModel(),
) {
    // The state is collected only while the lifecycle is at least STARTED, so a backgrounded
    // screen does not recompose from updates.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current

    // Обновляем ViewModel при изменении sourceId.
    LaunchedEffect(sourceId) { viewModel.source = sourceId }

    // Назад сначала закрывает поиск, затем поднимается на уровень выше,
    // а в корне источника — переходит к выбору источника.
    BackHandler(enabled = true) {
        // The handler is always enabled, so system Back never pops this screen directly. Its last
        // step is onChangeSource, and only at the source root.
        if (uiState.isSearchActive) {
            viewModel.onCloseSearch()
        } else if (uiState.canGoBack) {
            viewModel.goBack()
        } else {
            onChangeSource()
        }
    }

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar {
                // The search field appears only for non-SMB sources. If isSearchActive is set on
                // an SMB source, the normal bar is drawn instead, but system Back still goes to
                // onCloseSearch first.
                if (uiState.isSearchActive && uiState.sourceConfig?.kind != MusicSourceKind.SMB) {
                    TopAppBar(
                        windowInsets = WindowInsets(left = 0),
                        colors = TopAppBarDefaults.topAppBarColors(
                            titleContentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                        title = {
                            OutlinedTextField(
                                value = uiState.query,
                                onValueChange = { viewModel.onQueryChange(it) },
                                placeholder = { Text(stringResource(R.string.file_browser_search_hint)) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                            )
                        },
                        navigationIcon = {
                            IconButton(onClick = {
                                viewModel.onCloseSearch()
                                focusManager.clearFocus()
                            }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = stringResource(R.string.file_browser_back))
                            }
                        },
                    )
                    // Фокус на поле поиска при его появлении.
                    LaunchedEffect(Unit) {
                        // Keyed on Unit, this runs once each time the search branch enters
                        // composition. Leaving the branch disposes it, so reopening search focuses
                        // the field again, while typing does not re-request focus.
                        focusRequester.requestFocus()
                    }
                } else {
                    TopAppBar(
                        windowInsets = WindowInsets(left = 0),
                        colors = TopAppBarDefaults.topAppBarColors(
                            titleContentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                        title = {
                            Text(
                                uiState.title,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        },
                        navigationIcon = {
                            if (uiState.canGoBack) {
                                // At the source root there is no arrow. Leaving the root is done
                                // through the source button or system Back.
                                IconButton(onClick = { viewModel.goBack() }) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = stringResource(R.string.file_browser_back))
                                }
                            }
                        },
                        actions = {
                            // Для SMB-источников поиск не показываем.
                            if (uiState.sourceConfig?.kind != MusicSourceKind.SMB) {
                                // This toggles search state. Searching swaps the title bar for the
                                // field above, and closing it goes through onCloseSearch.
                                IconButton(onClick = { viewModel.onToggleSearch() }) {
                                    Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.file_browser_search_hint))
                                }
                            }
                            IconButton(onClick = onChangeSource) {
                                Icon(Icons.Filled.SdStorage, contentDescription = stringResource(R.string.file_browser_change_source))
                            }
                        },
                    )
                }
            }
        },
    ) { inner ->
        Box(modifier = Modifier.padding(inner).fillMaxSize()) {
            // Order matters here. Loading hides everything, including an empty result. The empty
            // state replaces the whole list, so the artwork is never shown for an empty folder.
            when {
                uiState.isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }

                uiState.isEmpty -> {
                    EmptyState(modifier = Modifier.align(Alignment.Center))
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 8.dp, bottom = miniPlayerClearance),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        if (uiState.artworkBytes != null) {
                            // LazyColumn keys must be unique across all items, so no entry id may
                            // equal this key.
                            item(key = "artwork") {
                                AsyncImage(
                                    model = uiState.artworkBytes,
                                    contentDescription = stringResource(R.string.file_browser_folder_artwork),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(180.dp)
                                        .padding(horizontal = 16.dp, vertical = 8.dp)
                                        .clip(RoundedCornerShape(12.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                        // Entry ids must be unique within this list, because LazyColumn throws on
                        // duplicate keys.
                        val entries = uiState.filtered
                        // Ключ по id сохраняет состояние элементов при фильтрации.
                        items(
                            items = entries,
                            key = { it.id },
                        ) { entry: BrowserEntry ->
                            // Воспроизведение отмечаем только на строке текущего трека.
                            val entryIsPlaying = when (entry) {
                                is BrowserEntry.File -> entry.audio.id.toMediaItemId() == uiState.playingTrackId
                                is BrowserEntry.CueFile -> entry.track.trackId == uiState.playingTrackId
                                is BrowserEntry.Folder -> false
                            }
                            // Звезду показываем только для конечных треков, а не для папок.
                            val isFavoriteVal = when (entry) {
                                is BrowserEntry.File -> entry.audio.id.toMediaItemId() in uiState.favoriteTrackIds
                                is BrowserEntry.CueFile -> entry.track.trackId in uiState.favoriteTrackIds
                                is BrowserEntry.Folder -> false
                            }
                            // Folders get a no-op, so a favorite tap on a folder row does nothing.
                            val entryUpdateFav = when (entry) {
                                is BrowserEntry.File -> { { viewModel.onToggleFavorite(entry.audio) } }
                                is BrowserEntry.CueFile -> { { viewModel.onToggleCueFavorite(entry.track) } }
                                is BrowserEntry.Folder -> { {} }
                            }
                            // BrowserEntryItem calls onFolderClick only for Folder rows. Files and
                            // cue tracks take their clicks from onFileClick and onCueTrackClick
                            // below.
                            val entryEntryClick: () -> Unit = when (entry) {
                                is BrowserEntry.Folder -> { { viewModel.enterFolder(entry.entry) } }
                                is BrowserEntry.File -> { { viewModel.onPlayAudio(entry.audio) } }
                                is BrowserEntry.CueFile -> { { viewModel.onPlayCueTrack(entry.track) } }
                            }
                            // The full modifier is built here and passed down, so each row kind
                            // gets the same width and horizontal padding.
                            BrowserEntryItem(
                                entry = entry,
                                isPlaying = entryIsPlaying,
                                isFavorite = isFavoriteVal,
                                onFolderClick = entryEntryClick,
                                onFileClick = if (entry is BrowserEntry.File) {
                                    { viewModel.onPlayAudio(entry.audio) }
                                } else ({}),
                                onCueTrackClick = if (entry is BrowserEntry.CueFile) {
                                    {
                                        // Non-cue entries pass null here, and BrowserEntryItem
                                        // then falls back to a no-op.
                                        viewModel.onPlayCueTrack(entry.track)
                                    }
                                } else null,
                                onToggleFavorite = entryUpdateFav,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BrowserEntryItem(
    entry: BrowserEntry,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onFolderClick: () -> Unit,
    onFileClick: () -> Unit,
    onCueTrackClick: (() -> Unit)? = null,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row kind follows the entry subtype. isPlaying is passed only to file and cue rows, and
    // folder rows never show playback.
    when (entry) {
        is BrowserEntry.Folder -> FolderRow(entry.entry, onFolderClick, modifier, isFavorite, onToggleFavorite)
        is BrowserEntry.File -> AudioFileRow(entry.audio, isPlaying, onFileClick, modifier, isFavorite, onToggleFavorite)
        is BrowserEntry.CueFile -> CueTrackRow(entry.track, isPlaying, onCueTrackClick ?: {}, modifier, isFavorite, onToggleFavorite)
    }
}

/**
 * This is shown only when loading has finished and isEmpty is true.
 */
@Composable
private fun EmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.file_browser_empty_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.file_browser_empty_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
