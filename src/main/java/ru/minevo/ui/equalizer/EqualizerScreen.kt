/*
 * Shows and edits the equalizer settings held by EqualizerViewModel. Every value drawn comes from
 * its state flow, and every control sends its change straight back through a view model setter, so
 * the screen itself keeps nothing. The locked flag in that state disables every control at once.
 * The mode chosen in the chips selects the body: graphic mode shows the preset chips and one card
 * of gain sliders, and parametric mode shows one ParametricBandCard per band. formatFreq turns a
 * band's frequency into its label, and EqCard and SliderRow are the shared card and
 * labelled-slider pieces that both modes are built from.
 */
package ru.minevo.ui.equalizer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.log10
import kotlin.math.pow
import ru.minevo.core.model.BIQUAD_HIGHPASS
import ru.minevo.core.model.BIQUAD_HIGHSHELF
import ru.minevo.core.model.BIQUAD_LOWPASS
import ru.minevo.core.model.BIQUAD_LOWSHELF
import ru.minevo.core.model.BIQUAD_NOTCH
import ru.minevo.core.model.BIQUAD_PEAKING
import ru.minevo.core.model.EqBand
import ru.minevo.core.model.EqMode
import ru.minevo.core.model.GRAPHIC_EQ_FREQS
import ru.minevo.core.model.PARAMETRIC_EQ_FREQS
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.theme.LocalAppColors

/** Пресеты графического EQ: по одному усилению на каждую из 10 полос. */
private val graphicPresets = listOf(
    EqPreset("Flat", FloatArray(GRAPHIC_EQ_FREQS.size)),
    EqPreset("Bass", floatArrayOf(6f, 5f, 4f, 2f, 0f, 0f, 0f, 0f, 0f, 0f)),
    EqPreset("Treble", floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 2f, 4f, 5f, 6f)),
    EqPreset("Vocal", floatArrayOf(-2f, -1f, 0f, 2f, 4f, 4f, 3f, 1f, 0f, -1f)),
)

/** Типы biquad-фильтров параметрического EQ и их подписи. */
private val filterTypes = listOf(
    BIQUAD_PEAKING to "Peak",
    BIQUAD_LOWSHELF to "Low shelf",
    BIQUAD_HIGHSHELF to "High shelf",
    BIQUAD_LOWPASS to "Low-pass",
    BIQUAD_HIGHPASS to "High-pass",
    BIQUAD_NOTCH to "Notch",
)

/**
 * Graphic 10-band or parametric 15-band equalizer. Everything is disabled while bit-perfect
 * output locks the DSP chain.
 */
@Composable
fun EqualizerScreen(
    onBack: () -> Unit = {},
    viewModel: EqualizerViewModel = hiltViewModel(),
) {
    val c = LocalAppColors.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    // enabled is the single gate for the locked state; each control below uses it directly or
    // combines it with its own switch, as the preamp slider and the parametric bands do.
    val enabled = !state.locked

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(ru.minevo.ui.R.string.equalizer_back), tint = c.onSurface)
            }
            Text(
                stringResource(ru.minevo.ui.R.string.equalizer_title),
                style = MaterialTheme.typography.titleLarge,
                color = c.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            // The master switch shows eqEnabled, and a change goes through setEqEnabled; the other
            // controls stay usable while it is off, since only locked disables them.
            Switch(checked = state.eqEnabled, onCheckedChange = viewModel::setEqEnabled, enabled = enabled)
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = MiniPlayerClearance),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Mode chips are labelled with their band counts.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip asks setMode for that mode; the branch further down on
                    // state.mode then swaps the presets and the graphic card for the parametric
                    // cards.
                    FilterChip(
                        selected = state.mode == EqMode.GRAPHIC,
                        onClick = { viewModel.setMode(EqMode.GRAPHIC) },
                        label = { Text(stringResource(ru.minevo.ui.R.string.mixer_eq_bands_format, GRAPHIC_EQ_FREQS.size)) },
                        enabled = enabled,
                    )
                    FilterChip(
                        selected = state.mode == EqMode.PARAMETRIC,
                        onClick = { viewModel.setMode(EqMode.PARAMETRIC) },
                        label = { Text(stringResource(ru.minevo.ui.R.string.mixer_eq_bands_format, PARAMETRIC_EQ_FREQS.size)) },
                        enabled = enabled,
                    )
                }
            }

            item {
                EqCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Preamp", style = MaterialTheme.typography.titleMedium, color = c.onSurface, modifier = Modifier.weight(1f))
                        Switch(checked = state.preampEnabled, onCheckedChange = viewModel::setPreampEnabled, enabled = enabled)
                    }
                    // The preamp slider needs both the screen unlocked and preampEnabled. Its
                    // range of ±20 dB is wider than the ±12 dB of the band gains, and its value
                    // shows to one decimal, so 2.04 reads "2.0 dB".
                    SliderRow(
                        label = stringResource(ru.minevo.ui.R.string.mixer_preamp_gain),
                        value = state.preampDb,
                        valueRange = -20f..20f,
                        valueText = "%.1f dB".format(state.preampDb),
                        onValueChange = viewModel::setPreampDb,
                        enabled = enabled && state.preampEnabled,
                    )
                }
            }

            // Presets carry one gain per graphic band, so they are offered in graphic mode only.
            if (state.mode == EqMode.GRAPHIC) {
                item {
                    Column {
                        Text(
                            stringResource(ru.minevo.ui.R.string.equalizer_presets),
                            style = MaterialTheme.typography.titleSmall,
                            color = c.onSurfaceVariant,
                            fontWeight = FontWeight.SemiBold,
                        )
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A preset chip is selected only when the list of band gains equals
                            // the preset's gains exactly, float for float. Flat is a zero-filled
                            // array, so it lights up when every band is at 0 dB. A band count that
                            // differs from the preset's size selects no chip, and a dragged slider
                            // rarely lands on an exact preset value.
                            items(graphicPresets) { preset ->
                                FilterChip(
                                    selected = state.bands.map { it.gainDb } == preset.gains.toList(),
                                    onClick = { viewModel.applyPreset(preset) },
                                    label = { Text(preset.name) },
                                    enabled = enabled,
                                )
                            }
                        }
                    }
                }
                item {
                    EqCard {
                        // All graphic bands share one card, and the index i from forEachIndexed is
                        // what setGraphicGain uses to pick the band, so it follows the order of
                        // state.bands.
                        state.bands.forEachIndexed { i, band ->
                            SliderRow(
                                label = formatFreq(band.frequency),
                                value = band.gainDb,
                                valueRange = -12f..12f,
                                valueText = "%.1f dB".format(band.gainDb),
                                onValueChange = { viewModel.setGraphicGain(i, it) },
                                enabled = enabled,
                            )
                        }
                    }
                }
            } else {
                // In parametric mode each band gets its own lazy item and card, and the item index
                // is handed down so every setter in ParametricBandCard addresses the right band.
                itemsIndexed(state.bands) { i, band ->
                    ParametricBandCard(i, band, enabled, viewModel)
                }
            }
        }
    }
}

/**
 * One parametric band: on/off, frequency (the first slider, on a log scale from 20 Hz to 20 kHz),
 * gain, Q and filter type.
 */
@Composable
private fun ParametricBandCard(index: Int, band: EqBand, enabled: Boolean, viewModel: EqualizerViewModel) {
    val c = LocalAppColors.current
    // active combines the screen lock with the band's own switch; the band switch itself uses only
    // enabled, so a disabled band can still be turned back on.
    val active = enabled && band.enabled
    EqCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                formatFreq(band.frequency),
                style = MaterialTheme.typography.titleMedium,
                color = c.onSurface,
                modifier = Modifier.weight(1f),
            )
            Switch(checked = band.enabled, onCheckedChange = { viewModel.setBandEnabled(index, it) }, enabled = enabled)
        }
        // The slider works in log10 of hertz, so each decade takes equal width. Its range runs
        // from about 1.301 to 4.301, 1000 Hz sits at 3.0, and dragging to 3.5 sends 10^3.5, about
        // 3162 Hz, to setBandFrequency.
        Slider(
            value = log10(band.frequency),
            onValueChange = { viewModel.setBandFrequency(index, 10f.pow(it)) },
            valueRange = log10(20f)..log10(20000f),
            enabled = active,
        )
        // Band gain reuses the preamp-gain label string and allows ±12 dB, the same span as a
        // graphic band.
        SliderRow(stringResource(ru.minevo.ui.R.string.mixer_preamp_gain), band.gainDb, -12f..12f, "%.1f dB".format(band.gainDb), { viewModel.setBandGain(index, it) }, active)
        // Q runs from 0.1 to 10 and shows two decimals, so 0.707 reads "0.71".
        SliderRow("Q", band.q, 0.1f..10f, "%.2f".format(band.q), { viewModel.setBandQ(index, it) }, active)
        Text(
            stringResource(ru.minevo.ui.R.string.equalizer_filter_type),
            style = MaterialTheme.typography.bodyMedium,
            color = c.onSurface,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each entry of filterTypes is destructured into its filter constant and its label; a
            // chip is selected when the band's type equals that constant, and tapping it passes
            // the constant to setBandType.
            items(filterTypes) { (type, label) ->
                FilterChip(
                    selected = band.type == type,
                    onClick = { viewModel.setBandType(index, type) },
                    label = { Text(label) },
                    enabled = active,
                )
            }
        }
    }
}

/** 1000 Hz and above read as kHz: 16000 → "16 kHz", 1600 → "1.6 kHz". */
private fun formatFreq(hz: Float): String =
    if (hz >= 1000f) "%.1f kHz".format(hz / 1000f).replace(Regex("[.,]0 "), " ") else "%.0f Hz".format(hz)

/**
 * EqCard wraps the content of both modes in the same rounded surface with 16 dp padding, so the
 * cards look alike whichever mode is shown.
 */
@Composable
private fun EqCard(content: @Composable () -> Unit) {
    val c = LocalAppColors.current
    Surface(shape = RoundedCornerShape(16.dp), color = c.surface, tonalElevation = 1.dp) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) { content() }
    }
}

/**
 * SliderRow puts the label and the preformatted valueText on one line above a full-width slider;
 * the caller formats the value, so each call sets the displayed text and the slider's range
 * separately.
 */
@Composable
private fun SliderRow(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    valueText: String,
    onValueChange: (Float) -> Unit,
    enabled: Boolean,
) {
    val c = LocalAppColors.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.bodyMedium, color = c.onSurface)
            Text(valueText, style = MaterialTheme.typography.bodyMedium, color = c.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        // The slider reports every drag step through onValueChange and holds no value of its own,
        // so it moves only as far as the state fed back from the view model does.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = valueRange,
            enabled = enabled,
            colors = SliderDefaults.colors(
                thumbColor = c.primary,
                activeTrackColor = c.primary,
                inactiveTrackColor = c.outline
            )
        )
    }
}
