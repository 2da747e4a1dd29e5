package ru.minevo.ui.home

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CellTower
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minevo.core.model.RepeatMode
import ru.minevo.core.model.Track
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.formatDuration
import ru.minevo.ui.theme.EdgeToEdgeTopBar
import ru.minevo.ui.theme.LocalAppColors

/**
 * Главный экран: очередь воспроизведения, «Продолжить» с последним источником и плитки разделов.
 */
@Composable
fun HomeScreen(
    onOpenSettings: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenRadio: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenDlna: () -> Unit,
    onOpenWifi: () -> Unit,
    onOpenMixer: () -> Unit,
    onOpenFileBrowserWithSource: (String) -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    val c = LocalAppColors.current
    val queue by viewModel.queueState.collectAsStateWithLifecycle()
    val isBitPerfect by viewModel.isBitPerfect.collectAsStateWithLifecycle()
    val lastSource by viewModel.lastSource.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = c.background) {
                TopAppBar(
                    title = { Text(stringResource(ru.minevo.R.string.app_name), fontWeight = FontWeight.Bold) },
                    actions = {
                        // The icon and its description name the current path: bit-perfect or resampled.
                        IconButton(onClick = viewModel::toggleBitPerfect) {
                            Icon(
                                if (isBitPerfect) Icons.Rounded.GraphicEq else Icons.Rounded.Tune,
                                contentDescription = stringResource(
                                    if (isBitPerfect) R.string.home_bit_perfect_cd else R.string.home_resampler_cd,
                                ),
                                tint = if (isBitPerfect) c.primary else c.slate500,
                            )
                        }
                    },
                    windowInsets = WindowInsets(0),
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = c.background),
                )
            }
        },
        containerColor = c.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = MiniPlayerClearance),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        HomeTile(Icons.Rounded.LibraryMusic, stringResource(R.string.home_library), onOpenLibrary, Modifier.weight(1f))
                        HomeTile(Icons.Rounded.Folder, stringResource(R.string.home_folders), onOpenFiles, Modifier.weight(1f))
                        HomeTile(Icons.Rounded.Radio, stringResource(R.string.home_radio), onOpenRadio, Modifier.weight(1f))
                        HomeTile(Icons.Rounded.Favorite, stringResource(R.string.home_favorites), onOpenFavorites, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        HomeTile(Icons.Rounded.CellTower, stringResource(R.string.home_dlna), onOpenDlna, Modifier.weight(1f))
                        HomeTile(Icons.Rounded.Wifi, stringResource(R.string.home_wifi), onOpenWifi, Modifier.weight(1f))
                        HomeTile(Icons.Rounded.Equalizer, stringResource(R.string.home_mixer), onOpenMixer, Modifier.weight(1f))
                        HomeTile(Icons.Rounded.Settings, stringResource(R.string.home_settings), onOpenSettings, Modifier.weight(1f))
                    }
                }
            }

            // «Продолжить» открывает последний источник в файловом браузере.
            lastSource?.let { source ->
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(c.surface)
                            .clickable {
                                viewModel.markLastUsed(source.id)
                                onOpenFileBrowserWithSource(source.id)
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.History, null, tint = c.primary)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.home_continue), color = c.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                            Text(source.displayName, color = c.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(source.summary, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }

            item {
                QueueHeader(
                    queue = queue,
                    onToggleShuffle = viewModel::toggleShuffle,
                    onCycleRepeat = viewModel::cycleRepeatMode,
                    onPrevious = viewModel::previous,
                    onPlayPause = viewModel::playPause,
                    onNext = viewModel::next,
                )
            }

            if (queue.tracks.isEmpty()) {
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.AutoMirrored.Rounded.QueueMusic, null, Modifier.size(48.dp), tint = c.emptyIcon)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.home_queue_empty), color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                        Text(stringResource(R.string.home_queue_empty_hint), color = c.slate500, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                itemsIndexed(queue.tracks) { index, track ->
                    QueueRow(
                        track = track,
                        isCurrent = index == queue.currentIndex,
                        onClick = { viewModel.playQueueIndex(index) },
                        onRemove = { viewModel.removeFromQueue(index) },
                    )
                }
            }
        }
    }
}

@Composable
private fun HomeTile(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(26.dp), tint = c.primary)
        Spacer(Modifier.height(4.dp))
        Text(label, color = c.onSurface, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun QueueHeader(
    queue: QueueUiState,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
) {
    val c = LocalAppColors.current
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.home_queue_title), color = c.onBackground, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (queue.tracks.isNotEmpty()) {
                Text("${queue.tracks.size} · ${formatDuration(queue.totalDurationMs)}", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        IconButton(onClick = onToggleShuffle) {
            Icon(Icons.Rounded.Shuffle, stringResource(R.string.home_shuffle_cd), tint = if (queue.shuffleEnabled) c.primary else c.slate500)
        }
        IconButton(onClick = onCycleRepeat) {
            Icon(
                if (queue.repeatMode == RepeatMode.ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                stringResource(R.string.home_repeat_cd),
                tint = if (queue.repeatMode != RepeatMode.OFF) c.primary else c.slate500,
            )
        }
        IconButton(onClick = onPrevious) {
            Icon(Icons.Rounded.SkipPrevious, stringResource(R.string.player_panel_previous), tint = c.onSurface)
        }
        IconButton(onClick = onPlayPause) {
            Icon(
                if (queue.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                stringResource(if (queue.isPlaying) R.string.player_panel_pause else R.string.player_panel_play),
                tint = c.primary,
            )
        }
        IconButton(onClick = onNext) {
            Icon(Icons.Rounded.SkipNext, stringResource(R.string.player_panel_next), tint = c.onSurface)
        }
    }
}

@Composable
private fun QueueRow(track: Track, isCurrent: Boolean, onClick: () -> Unit, onRemove: () -> Unit) {
    val c = LocalAppColors.current
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isCurrent) c.surfaceVariant else c.surface)
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.MusicNote, null, Modifier.size(20.dp), tint = if (isCurrent) c.primary else c.slate500)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = if (isCurrent) c.primary else c.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                track.artist.ifBlank { stringResource(R.string.home_unknown_artist) },
                color = c.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(formatDuration(track.durationMs), color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Rounded.MoreVert, stringResource(R.string.home_menu_cd), tint = c.slate500)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.home_queue_play)) },
                    onClick = { menuOpen = false; onClick() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.home_queue_remove)) },
                    onClick = { menuOpen = false; onRemove() },
                )
            }
        }
    }
}
