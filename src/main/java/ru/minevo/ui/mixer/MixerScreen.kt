/*
 * Builds the audio mixer settings screen: a top bar with a master switch, an optional bit-perfect
 * banner, and one card per processing stage (ReplayGain, preamp, equalizer, crossfeed, stereo
 * widener, mono maker, balance, limiter). The screen keeps no state of its own. Every shown value
 * is read from the view model's state, and every switch or slider change is passed straight to a
 * view-model method reference. When isBitPerfect is true, each stage switch and the master switch
 * are disabled, and every card's controls are hidden.
 */
package ru.minevo.ui.mixer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import ru.minevo.ui.theme.LocalAppColors

/**
 * Both callbacks default to no-ops, so the screen can be shown without navigation wired up. The
 * view model comes from Hilt, so it is scoped to the current navigation or activity owner rather
 * than created on each recomposition.
 */
@Composable
fun MixerScreen(
    onBack: () -> Unit = {},
    onEqClick: () -> Unit = {},
    viewModel: MixerViewModel = hiltViewModel()
) {
    val c = LocalAppColors.current
    // Collection pauses while the lifecycle is below STARTED. Each new emission recomposes the
    // whole screen through the by-delegated value.
    val state by viewModel.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
    ) {
        // statusBarsPadding keeps the back button and title below the system status bar, because
        // the column's background fills the whole screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(ru.minevo.ui.R.string.mixer_back), tint = c.onSurface)
            }
            Text(
                stringResource(ru.minevo.ui.R.string.mixer_title),
                style = MaterialTheme.typography.titleLarge,
                color = c.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            // The weighted spacer takes all leftover width, which pushes the master switch to the
            // end edge whatever the title length.
            Spacer(Modifier.weight(1f))
            // In bit-perfect mode the switch still shows globalEnabled but cannot be toggled. This
            // matches the per-card lock below.
            Switch(
                checked = state.globalEnabled,
                onCheckedChange = viewModel::setGlobalEnabled,
                enabled = state.isBitPerfect.not(),
                colors = SwitchDefaults.colors(
                    uncheckedThumbColor = c.onSurfaceVariant,
                    uncheckedTrackColor = c.surfaceVariant,
                    uncheckedBorderColor = c.onSurfaceVariant
                )
            )
        }

        // spacedBy puts 10 dp between every pair of items, the spacer items included. That is why
        // the spacers add to the gaps rather than replace them.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // With spacedBy, this spacer adds a top gap of 2 dp plus 10 dp before the first card.
            // The closing spacer keeps the last card clear of the mini player.
            item(content = ComposableSingletonsMixerScreenKt.topSpacer)

            // The banner exists only in bit-perfect mode. bitPerfectActive then decides between
            // the active wording and the inactive wording.
            if (state.isBitPerfect) {
                item {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = c.surfaceVariant,
                        tonalElevation = 2.dp
                    ) {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            Text(
                                if (state.bitPerfectActive) {
                                    stringResource(ru.minevo.ui.R.string.mixer_bitperfect_title)
                                } else {
                                    stringResource(ru.minevo.ui.R.string.mixer_bitperfect_inactive_title)
                                },
                                style = MaterialTheme.typography.titleSmall,
                                color = c.onSurface,
                                fontWeight = FontWeight.Bold
                            )
                            // In the inactive case the body text is state.bitPerfectNote as given,
                            // not a string resource, so its wording comes from the view model.
                            Text(
                                if (state.bitPerfectActive) {
                                    stringResource(ru.minevo.ui.R.string.mixer_bitperfect_hint)
                                } else {
                                    state.bitPerfectNote
                                },
                                color = c.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            // The album-mode row and hint sit inside the card content. They are therefore shown
            // only while ReplayGain is enabled and the screen is not locked.
            item {
                MixerCard(
                    title = "ReplayGain",
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_replaygain_subtitle),
                    enabled = state.replayGainEnabled,
                    onEnabledChange = viewModel::setReplayGainEnabled,
                    locked = state.isBitPerfect
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(stringResource(ru.minevo.ui.R.string.mixer_replaygain_album_mode), style = MaterialTheme.typography.bodyMedium, color = c.onSurface)
                        // This inner switch passes no enabled flag. It cannot be reached in
                        // bit-perfect mode anyway, because MixerCard hides its content when
                        // locked.
                        Switch(
                            checked = state.replayGainAlbumMode,
                            onCheckedChange = viewModel::setReplayGainAlbumMode,
                            colors = SwitchDefaults.colors(
                                uncheckedThumbColor = c.onSurfaceVariant,
                                uncheckedTrackColor = c.surfaceVariant,
                                uncheckedBorderColor = c.onSurfaceVariant
                            )
                        )
                    }
                    Text(
                        stringResource(ru.minevo.ui.R.string.mixer_replaygain_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = c.onSurfaceVariant
                    )
                }
            }

            item {
                MixerCard(
                    title = "Preamp",
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_preamp_subtitle),
                    enabled = state.preampEnabled,
                    onEnabledChange = viewModel::setPreampEnabled,
                    locked = state.isBitPerfect
                ) {
                    // Preamp spans -20 to +20 dB with one decimal, so -6 shows as "-6.0 dB".
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    SliderRow(
                        label = stringResource(ru.minevo.ui.R.string.mixer_preamp_gain),
                        value = state.preampDb,
                        valueRange = -20f..20f,
                        valueText = "%.1f dB".format(state.preampDb),
                        onValueChange = viewModel::setPreampDb
                    )
                }
            }

            item {
                // This is the only card given onClick, which opens the equalizer screen. MixerCard
                // drops the click while locked. The subtitle fills the band count into a format
                // resource.
                MixerCard(
                    title = stringResource(ru.minevo.ui.R.string.mixer_eq_title),
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_eq_bands_format, state.eqBands),
                    enabled = state.eqEnabled,
                    onEnabledChange = viewModel::setEqEnabled,
                    locked = state.isBitPerfect,
                    onClick = onEqClick
                ) {
                    Text(
                        stringResource(ru.minevo.ui.R.string.mixer_eq_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = c.onSurfaceVariant
                    )
                }
            }

            item {
                MixerCard(
                    title = "Crossfeed",
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_crossfeed_subtitle),
                    enabled = state.crossfeedEnabled,
                    onEnabledChange = viewModel::setCrossfeedEnabled,
                    locked = state.isBitPerfect
                ) {
                    // Level runs from 0 to 1 and is shown as a percentage: 0.35 becomes "35%",
                    // where "%%" prints a literal percent sign. The cutoff runs from 100 to 2000
                    // Hz through a Hz format resource.
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_level), state.crossfeedLevel, 0f..1f, "%.0f%%".format(state.crossfeedLevel * 100), viewModel::setCrossfeedLevel)
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_cutoff_freq), state.crossfeedCutoff, 100f..2000f, stringResource(ru.minevo.ui.R.string.mixer_hz_format, state.crossfeedCutoff), viewModel::setCrossfeedCutoff)
                }
            }

            item {
                MixerCard(
                    title = "Stereo Widener",
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_widener_subtitle),
                    enabled = state.widenerEnabled,
                    onEnabledChange = viewModel::setWidenerEnabled,
                    locked = state.isBitPerfect
                ) {
                    // Width runs from 0 to 2. Below 0.05 the label is the mono string, above 1.95
                    // it is the max string, and otherwise it is a percentage, so 1.2 shows "120%"
                    // and exactly 0.05 shows "5%".
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_width), state.widenerWidth, 0f..2f, if (state.widenerWidth < 0.05f) stringResource(ru.minevo.ui.R.string.mixer_mono) else if (state.widenerWidth > 1.95f) stringResource(ru.minevo.ui.R.string.mixer_max) else "%.0f%%".format(state.widenerWidth * 100), viewModel::setWidenerWidth)
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_bass_cutoff), state.widenerCutoff, 50f..300f, stringResource(ru.minevo.ui.R.string.mixer_hz_format, state.widenerCutoff), viewModel::setWidenerCutoff)
                }
            }

            item {
                MixerCard(
                    title = "Mono Maker",
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_mono_maker_subtitle),
                    enabled = state.monoMakerEnabled,
                    onEnabledChange = viewModel::setMonoMakerEnabled,
                    locked = state.isBitPerfect
                ) {
                    // The crossover slider is limited to 20–500 Hz and uses the same Hz format
                    // resource as the other cutoff sliders.
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_crossover_freq), state.monoMakerCutoff, 20f..500f, stringResource(ru.minevo.ui.R.string.mixer_hz_format, state.monoMakerCutoff), viewModel::setMonoMakerCutoff)
                }
            }

            item {
                MixerCard(
                    title = "Balance",
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_balance_subtitle),
                    enabled = state.balanceEnabled,
                    onEnabledChange = viewModel::setBalanceEnabled,
                    locked = state.isBitPerfect
                ) {
                    // Left and right gains are separate sliders, each from 0 to 2, where 1.0 reads
                    // "100%". Moving one never changes the other here.
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_left), state.leftBalance, 0f..2f, "%.0f%%".format(state.leftBalance * 100), viewModel::setLeftBalance)
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_right), state.rightBalance, 0f..2f, "%.0f%%".format(state.rightBalance * 100), viewModel::setRightBalance)
                }
            }

            item {
                MixerCard(
                    title = "Limiter",
                    subtitle = stringResource(ru.minevo.ui.R.string.mixer_limiter_subtitle),
                    enabled = state.limiterEnabled,
                    onEnabledChange = viewModel::setLimiterEnabled,
                    locked = state.isBitPerfect
                ) {
                    // Threshold runs from -20 to 0 dB, so it can only lower the limit. Release
                    // runs from 10 to 1000 ms through a millisecond format resource.
                    SliderRow(stringResource(ru.minevo.ui.R.string.mixer_threshold), state.limiterThreshold, -20f..0f, "%.1f dB".format(state.limiterThreshold), viewModel::setLimiterThreshold)
                    SliderRow("Release", state.limiterRelease, 10f..1000f, stringResource(ru.minevo.ui.R.string.mixer_ms_format, state.limiterRelease), viewModel::setLimiterRelease)
                }
            }

            item(content = ComposableSingletonsMixerScreenKt.bottomSpacer)
        }
    }
}

/**
 * A stage card: title and subtitle on the left, an on/off switch on the right, and the caller's
 * controls underneath. locked disables the switch, removes the click action and hides the
 * controls, whatever the enabled value is.
 */
@Composable
private fun MixerCard(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    locked: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val c = LocalAppColors.current
    // With no onClick, or while locked, the plain Modifier adds nothing, so the card is not
    // clickable and shows no ripple.
    Surface(
        modifier = Modifier.then(if (onClick != null && !locked) Modifier.clickable { onClick() } else Modifier),
        shape = RoundedCornerShape(16.dp),
        color = c.surface,
        tonalElevation = 1.dp
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted text column takes the remaining width, so long titles or subtitles
                // wrap instead of pushing the switch off screen.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, color = c.onSurface, fontWeight = FontWeight.Medium)
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
                }
                // The switch only reports the requested value through onEnabledChange. The card
                // shows whatever enabled the caller passes back on the next recomposition.
                Switch(
                    checked = enabled,
                    onCheckedChange = onEnabledChange,
                    enabled = !locked,
                    colors = SwitchDefaults.colors(
                        uncheckedThumbColor = c.onSurfaceVariant,
                        uncheckedTrackColor = c.surfaceVariant,
                        uncheckedBorderColor = c.onSurfaceVariant
                    )
                )
            }
            // Content shows only when the stage is enabled and not locked. Turning a stage off, or
            // entering bit-perfect mode, collapses the controls with an animation instead of just
            // disabling them.
            AnimatedVisibility(visible = enabled && !locked) {
                Column(Modifier.padding(top = 12.dp)) { content() }
            }
        }
    }
}

/**
 * A labelled slider. The caller formats valueText beforehand, so each stage picks its own unit and
 * rounding while this row only lays it out: label at the start, value text at the end, slider
 * underneath.
 */
@Composable
private fun SliderRow(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    valueText: String,
    onValueChange: (Float) -> Unit,
    enabled: Boolean = true
) {
    val c = LocalAppColors.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.bodyMedium, color = c.onSurface)
            Text(valueText, style = MaterialTheme.typography.bodyMedium, color = c.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        // The slider is controlled: the thumb sits at value, and onValueChange fires repeatedly
        // while dragging. If the callback does not feed a new value back through state, the thumb
        // snaps back.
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
