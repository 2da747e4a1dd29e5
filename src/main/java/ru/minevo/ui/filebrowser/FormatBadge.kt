/*
 * Renders a small bold label naming an audio format, tinted by format group. The colour pair comes
 * from the Material colour scheme, then the label text is picked, and both feed a single rounded
 * Text pill.
 */
package ru.minevo.ui.filebrowser

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.minevo.core.model.AudioFormat

/**
 * Format badge for a file row:
 *  - DSD                                  → secondaryContainer accents
 *  - FLAC/WAV/AIFF/ALAC/APE/WavPack       → tertiaryContainer accents
 *  - everything else                      → neutral surfaceVariant
 */
@Composable
fun FormatBadge(format: AudioFormat, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // The container and its matching on-colour are chosen as a pair so the text contrasts with its
    // background; formats outside the two listed groups fall back to surfaceVariant.
    val (container, content) = when (format) {
        AudioFormat.DSD -> cs.secondaryContainer to cs.onSecondaryContainer
        AudioFormat.WAV, AudioFormat.AIFF,
        AudioFormat.FLAC, AudioFormat.ALAC,
        AudioFormat.APE, AudioFormat.WAVPACK -> cs.tertiaryContainer to cs.onTertiaryContainer
        else -> cs.surfaceVariant to cs.onSurfaceVariant
    }
    // This when has no else and names each enum constant, so adding an AudioFormat constant stops
    // it compiling until that constant gets a label.
    val label = when (format) {
        AudioFormat.DSD -> "DSD"
        AudioFormat.WAV -> "WAV"
        AudioFormat.AIFF -> "AIFF"
        AudioFormat.FLAC -> "FLAC"
        AudioFormat.ALAC -> "ALAC"
        AudioFormat.APE -> "APE"
        AudioFormat.WAVPACK -> "WV"
        AudioFormat.MP3 -> "MP3"
        AudioFormat.OGG -> "OGG"
        AudioFormat.OPUS -> "OPUS"
        AudioFormat.M4A -> "M4A"
        AudioFormat.UNKNOWN -> "—"
    }
    Text(
        text = label,
        modifier = modifier
            .background(container, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = content,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
    )
}
