package ru.minevo.ui.filebrowser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.minevo.core.model.AudioFormat
import ru.minevo.core.model.Track
import ru.minevo.core.repository.AudioEntry
import ru.minevo.core.repository.FolderEntry
import ru.minevo.ui.R
import ru.minevo.ui.formatDuration

/** Строка папки. Звезда избранного у папок не показывается. */
@Composable
internal fun FolderRow(
    folder: FolderEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
) {
    BrowserRow(Icons.Filled.Folder, folder.name, null, null, false, onClick, modifier, null, null)
}

/** Строка аудио-файла: имя, формат и звезда избранного; играющая строка выделена. */
@Composable
internal fun AudioFileRow(
    audio: AudioEntry,
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
) {
    BrowserRow(Icons.Filled.MusicNote, audio.name, audio.format, null, isPlaying, onClick, modifier, isFavorite, onToggleFavorite)
}

/** Строка трека из CUE-листа: название, исполнитель и длительность. */
@Composable
internal fun CueTrackRow(
    track: Track,
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
) {
    val subtitle = listOf(track.artist, formatDuration(track.durationMs)).filter { it.isNotBlank() }.joinToString(" · ")
    BrowserRow(Icons.Filled.MusicNote, track.title, track.format, subtitle, isPlaying, onClick, modifier, isFavorite, onToggleFavorite)
}

@Composable
private fun BrowserRow(
    icon: ImageVector,
    title: String,
    format: AudioFormat?,
    subtitle: String?,
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    isFavorite: Boolean?,
    onToggleFavorite: (() -> Unit)?,
) {
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = if (isPlaying) cs.primary else cs.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(
                title,
                color = if (isPlaying) cs.primary else cs.onSurface,
                fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = cs.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (format != null) FormatBadge(format, Modifier.padding(start = 8.dp))
        if (isFavorite != null && onToggleFavorite != null) {
            IconButton(onClick = onToggleFavorite, modifier = Modifier.size(40.dp)) {
                Icon(
                    if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = stringResource(
                        if (isFavorite) R.string.file_browser_remove_favorite else R.string.file_browser_add_favorite,
                    ),
                    tint = if (isFavorite) cs.primary else cs.onSurfaceVariant,
                )
            }
        }
    }
}
