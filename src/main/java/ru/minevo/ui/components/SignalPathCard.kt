/*
 * Shows the current track's signal path as a rounded card, with one row per stage from source to
 * the wire verdict, using fields of SignalPathState. Each row pairs a stage label with a bold
 * value and an optional detail line. The value is tinted PathGood where the stage left the signal
 * unaltered and PathChanged where it changed it. With no track, only an empty placeholder is
 * emitted.
 */
package ru.minevo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.minevo.core.model.SignalPathState
import ru.minevo.core.model.WireVerdict

/** Empty placeholder content. */
internal val signalPathCardPlaceholder: @Composable () -> Unit = {}

/**
 * Used for DSP with no active modules, inactive SRC and a VERIFIED verdict.
 */
private val PathGood = Color(0xFF81C784)
/**
 * Used for DSP with any active module, active SRC and a DEGRADED verdict.
 */
private val PathChanged = Color(0xFFFFB74D)

/**
 * Путь сигнала текущего трека по узлам: источник, декодер, DSP, SRC, DSD, выход и вердикт
 * «bit-perfect на проводе». Без трека карточка пуста.
 */
@Composable
fun SignalPathCard(signalPath: SignalPathState, modifier: Modifier = Modifier) {
    // The placeholder emits no UI, so the caller's modifier and the surface are not applied
    // either.
    if (signalPath.track == null) {
        signalPathCardPlaceholder()
        return
    }
    val cs = MaterialTheme.colorScheme
    val source = signalPath.source
    val decoder = signalPath.decoder
    val dsp = signalPath.dsp
    val src = signalPath.src
    val out = signalPath.output
    val q = signalPath.quality
    // Inactive SRC passes the source rate through unchanged.
    val srcQuality = if (src.isActive) SrcQuality(src.mode, PathChanged) else SrcQuality(src.mode, PathGood)
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = cs.surfaceVariant.copy(alpha = 0.5f)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Stage names are fixed strings, not resources. A 44100 Hz 16-bit stereo source gives
            // the detail "44100 Hz · 16-bit · 2 ch · " followed by the bitrate estimate.
            PathRow("Source", "${source.formatLabel} · ${source.tierLabel}", "${source.sampleRate} Hz · ${source.bitDepth}-bit · ${source.channels} ch · ${source.bitrateEstimate}")
            PathRow("Decoder", decoder.backend, "${decoder.engine} · ${decoder.precision}")
            // Gain detail appears only for a non-zero gainDb, with one decimal, such as "-3.0 dB".
            // The separator follows the default locale. Colour depends only on activeModules, so a
            // gain with no active modules still shows PathGood.
            PathRow("DSP", dsp.label, if (dsp.gainDb != 0f) "%.1f dB".format(dsp.gainDb) else null, if (dsp.activeModules.isEmpty()) PathGood else PathChanged)
            PathRow("SRC", srcQuality.label, "${src.sourceRate} → ${src.targetRate} Hz · ${src.mixer}", srcQuality.color)
            // The DSD row appears only when dsd is non-null and keeps the default onSurface
            // colour.
            signalPath.dsd?.let { PathRow("DSD", it.mode, if (it.isPassthrough) "passthrough" else null) }
            PathRow("Output", out.device, "${out.streamBackend} · ${out.outputRate} Hz · ${out.pcmEncodingLabel} · %.1f ms".format(out.latencyMs))
            // Any verdict other than VERIFIED or DEGRADED falls back to the neutral
            // onSurfaceVariant.
            val verdictColor = when (q.verdict) {
                WireVerdict.VERIFIED -> PathGood
                WireVerdict.DEGRADED -> PathChanged
                else -> cs.onSurfaceVariant
            }
            // Enum values are shown by raw name, with the score followed by a percent sign.
            PathRow("Wire", "${q.verdict.name} · ${q.score}%", "${q.wirePath.name} · ${q.reason.name}", verdictColor)
        }
    }
}

/**
 * The fixed 72dp label column keeps values aligned across rows, the value column takes the
 * remaining width, and a null detail omits the second line.
 */
@Composable
private fun PathRow(stage: String, value: String, detail: String?, color: Color = MaterialTheme.colorScheme.onSurface) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth()) {
        Text(stage, Modifier.width(72.dp), color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Column(Modifier.weight(1f)) {
            Text(value, color = color, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            detail?.let { Text(it, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
