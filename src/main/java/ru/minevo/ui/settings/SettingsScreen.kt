/*
 * Builds the settings screen as a LazyColumn of cards inside a Scaffold. Each card groups the rows
 * for one area: output, engine, USB, Bluetooth, theme, language, artwork cache, diagnostics and
 * about. All values come from the single state flow of SettingsViewModel, and every change goes
 * back through its setters or action objects; the screen holds no setting of its own. Two effects
 * react to one-shot fields in that state: one shows the diagnostics toast, the other recreates the
 * activity. The row helpers below are all drawn with LocalAppColors.
 */
package ru.minevo.ui.settings

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import ru.minevo.core.model.BluetoothSampleRateStrategy
import ru.minevo.core.model.DsdMode
import ru.minevo.core.model.GaplessTransitionMode
import ru.minevo.core.model.UsbDacVolumeRange
import ru.minevo.data.source.AudioConstants
import ru.minevo.ui.AppLocale
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.theme.EdgeToEdgeTopBar
import ru.minevo.ui.theme.LocalAppColors
import ru.minevo.ui.theme.allColorSchemes

/** Fixed rates offered for the "fixed" sample-rate mode, with their labels. */
private val fixedRates = listOf(
    44_100 to R.string.bt_sample_rate_44100,
    48_000 to R.string.bt_sample_rate_48000,
    96_000 to R.string.bt_sample_rate_96000,
)

/**
 * Display names for language codes; a code from AppLocale that is missing here is shown as the raw
 * code.
 */
private val languageNames = mapOf(
    "en" to R.string.language_english,
    "ru" to R.string.language_russian,
    "zh" to R.string.language_chinese,
    "es" to R.string.language_spanish,
    "hi" to R.string.language_hindi,
)

/**
 * onOpenUsbDacPicker defaults to a no-op, so the screen can be shown without any picker wired in.
 */
@Composable
fun SettingsScreen(
    onOpenUsbDacPicker: () -> Unit = {},
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val c = LocalAppColors.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The export result is shown once and then cleared, as the view model asks.
    LaunchedEffect(state.diagMessage) {
        state.diagMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearDiagMessage()
        }
    }
    // The activity wraps its context with AppLocale, so recreating it applies the new language.
    LaunchedEffect(state.restartRequired) {
        // The flag is reset before recreate so each request is handled once; if the context is not
        // an Activity, the flag is still reset and nothing is recreated.
        if (state.restartRequired) {
            viewModel.onRestartHandled()
            (context as? Activity)?.recreate()
        }
    }

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = c.background) {
                // WindowInsets(0) stops the bar from adding inset padding of its own; it sits
                // inside EdgeToEdgeTopBar with the same background colour.
                TopAppBar(
                    title = { Text(stringResource(R.string.settings_title), fontWeight = FontWeight.SemiBold) },
                    windowInsets = WindowInsets(0),
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = c.background, titleContentColor = c.onSurface),
                )
            }
        },
        containerColor = c.background,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each card is its own LazyColumn item, so a card is composed only when it is scrolled
            // into view.
            item {
                SettingsCard(stringResource(R.string.settings_audio_output_title), stringResource(R.string.settings_audio_output_description)) {
                    // The subtitle falls back to the disconnected label when no DAC name is set; a
                    // click hands off to the caller's picker.
                    ActionRow(
                        stringResource(R.string.settings_usb_dac_current),
                        state.selectedDacName ?: stringResource(R.string.settings_usb_dac_disconnected),
                        onOpenUsbDacPicker,
                    )
                    // The output device row is left out while the device name is blank.
                    if (state.activeDeviceName.isNotBlank()) {
                        SettingLabel(stringResource(R.string.settings_output_device_title), state.activeDeviceName)
                    }
                    // Bit-perfect needs a selected DAC; it can still be switched off without one.
                    SwitchRow(
                        stringResource(R.string.settings_bit_perfect_title),
                        stringResource(R.string.settings_bit_perfect_description),
                        state.bitPerfectEnabled,
                        viewModel::setBitPerfectEnabled,
                        enabled = state.dacConnected || state.bitPerfectEnabled,
                    )
                    SwitchRow(
                        stringResource(R.string.settings_pause_on_disconnect_title),
                        stringResource(R.string.settings_pause_on_disconnect_description),
                        state.pauseOnDisconnect,
                        SetPauseOnDisconnectAction(viewModel),
                    )
                }
            }

            item {
                SettingsCard(stringResource(R.string.settings_audio_engine_title), stringResource(R.string.settings_audio_engine_description)) {
                    SettingLabel(stringResource(R.string.settings_dsd_mode_title), stringResource(R.string.settings_dsd_mode_description))
                    // One radio row per DsdMode entry, in declaration order, each labelled by the
                    // mode's own getDisplayLabel.
                    DsdMode.entries.forEach { mode ->
                        OptionRow(mode.getDisplayLabel(), state.dsdMode == mode, { viewModel.setDsdMode(mode) })
                    }
                    // The mode is locked while bit-perfect is on; the view model ignores changes then.
                    val rateLocked = state.bitPerfectEnabled
                    // While locked, the label carries the bit-perfect note instead of no
                    // description, and both mode rows below are disabled.
                    SettingLabel(
                        stringResource(R.string.settings_sample_rate_resampler),
                        if (rateLocked) stringResource(R.string.settings_sample_rate_bitperfect) else null,
                    )
                    // Any stored mode other than "fixed" marks auto as selected, so an unexpected
                    // value still shows one choice. Clicking writes the literal "auto" or "fixed".
                    OptionRow(
                        stringResource(R.string.settings_sample_rate_auto_native),
                        state.sampleRateMode != "fixed",
                        { viewModel.setSampleRateMode("auto") },
                        stringResource(R.string.settings_sample_rate_auto_description),
                        enabled = !rateLocked,
                    )
                    OptionRow(
                        stringResource(R.string.settings_sample_rate_fixed_label),
                        state.sampleRateMode == "fixed",
                        { viewModel.setSampleRateMode("fixed") },
                        stringResource(R.string.settings_sample_rate_fixed_description),
                        enabled = !rateLocked,
                    )
                    // The rates appear only in fixed mode, indented under it. weight(1f) splits
                    // the row into three equal parts, and a stored rate not in the list selects
                    // none of them.
                    if (state.sampleRateMode == "fixed") {
                        Row(Modifier.padding(start = 32.dp)) {
                            fixedRates.forEach { (rate, label) ->
                                OptionRow(stringResource(label), state.fixedSampleRate == rate, { viewModel.setFixedSampleRate(rate) }, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                    SettingLabel(stringResource(R.string.settings_gapless_transition_mode_title), stringResource(R.string.settings_gapless_transition_mode_description))
                    // The action object is built once per composition of this card and shared by
                    // the three rows.
                    val onGaplessMode = SetGaplessTransitionModeAction(viewModel)
                    listOf(
                        GaplessTransitionMode.GAPLESS to R.string.settings_gapless_transition_gapless,
                        GaplessTransitionMode.SHORT_GAP to R.string.settings_gapless_transition_short_gap,
                        GaplessTransitionMode.STOP to R.string.settings_gapless_transition_stop,
                    ).forEach { (mode, label) ->
                        OptionRow(stringResource(label), state.gaplessTransitionMode == mode, { onGaplessMode(mode) })
                    }
                }
            }

            item {
                SettingsCard(stringResource(R.string.settings_usb_advanced_title), stringResource(R.string.settings_usb_advanced_description)) {
                    SettingLabel(stringResource(R.string.settings_usb_volume_range_title), stringResource(R.string.settings_usb_volume_range_description))
                    // Each range is named by its dB floor, e.g. "-50 dB".
                    UsbDacVolumeRange.entries.forEach { range ->
                        OptionRow("%.0f dB".format(range.minDb), state.usbDacVolumeRange == range, { viewModel.setUsbDacVolumeRange(range) })
                    }
                    SwitchRow(
                        stringResource(R.string.settings_usb_dsd_volume_lock_title),
                        stringResource(R.string.settings_usb_dsd_volume_lock_description),
                        state.usbDsdVolumeLock,
                        viewModel::setUsbDsdVolumeLock,
                    )
                    SettingLabel(
                        stringResource(R.string.settings_usb_dac_delay, state.usbDacEstablishDelayMs),
                        stringResource(R.string.settings_usb_dac_delay_description),
                    )
                    // 0..2000 ms in 50 ms steps, the range the store keeps.
                    SettingsSlider(state.usbDacEstablishDelayMs.toFloat(), 0f..2000f, 39) {
                        // With 39 steps the 0..2000 range has 41 stops, 2000 / 40 = 50 ms apart.
                        // roundToInt turns the float into whole milliseconds before it reaches the
                        // view model.
                        viewModel.setUsbDacEstablishDelayMs(it.roundToInt())
                    }
                    SettingLabel(
                        stringResource(R.string.settings_usb_queue_depth, state.usbQueueDepth),
                        stringResource(R.string.settings_usb_queue_depth_description),
                    )
                    // The bounds come from AudioConstants, so the slider and those constants stay
                    // in step.
                    val minDepth = AudioConstants.USB_DIRECT_BUFFER_COUNT_MIN
                    val maxDepth = AudioConstants.USB_DIRECT_BUFFER_COUNT_MAX
                    // steps is max - min - 1 so each stop is one whole buffer: a range of 2..8
                    // would get 5 steps, giving the seven values 2 through 8.
                    SettingsSlider(state.usbQueueDepth.toFloat(), minDepth.toFloat()..maxDepth.toFloat(), maxDepth - minDepth - 1) {
                        viewModel.setUsbQueueDepth(it.roundToInt())
                    }
                }
            }

            item {
                SettingsCard(stringResource(R.string.settings_bluetooth_title), stringResource(R.string.settings_bluetooth_description)) {
                    SettingLabel(stringResource(R.string.settings_bt_sample_rate_strategy_title), stringResource(R.string.settings_bt_sample_rate_strategy_description))
                    // These rows reuse the label strings of fixedRates, with the automatic
                    // strategy listed first.
                    val onStrategy = SetBtSampleRateStrategyAction(viewModel)
                    listOf(
                        BluetoothSampleRateStrategy.AUTO_MATCH_DEVICE_MAX to R.string.bt_sample_rate_auto,
                        BluetoothSampleRateStrategy.FORCE_44100_HZ to R.string.bt_sample_rate_44100,
                        BluetoothSampleRateStrategy.FORCE_48000_HZ to R.string.bt_sample_rate_48000,
                        BluetoothSampleRateStrategy.FORCE_96000_HZ to R.string.bt_sample_rate_96000,
                    ).forEach { (strategy, label) ->
                        OptionRow(stringResource(label), state.btSampleRateStrategy == strategy, { onStrategy(strategy) })
                    }
                    SwitchRow(
                        stringResource(R.string.settings_bt_bypass_dsp_label),
                        stringResource(R.string.settings_bt_bypass_dsp_description),
                        state.btBypassDsp,
                        SetBtBypassDspAction(viewModel),
                    )
                }
            }

            item {
                SettingsCard(stringResource(R.string.settings_theme_title), stringResource(R.string.settings_theme_description)) {
                    // One row per scheme in allColorSchemes, selected when its id equals
                    // state.colorSchemeId.
                    allColorSchemes.forEach { scheme ->
                        OptionRow(stringResource(scheme.nameResId), state.colorSchemeId == scheme.id, { viewModel.setColorScheme(scheme.id) })
                    }
                    SwitchRow(
                        stringResource(R.string.settings_visualizer_title),
                        stringResource(R.string.settings_visualizer_description),
                        state.visualizerEnabled,
                        SetVisualizerEnabledAction(viewModel),
                    )
                }
            }

            item {
                SettingsCard(stringResource(R.string.settings_language_title), stringResource(R.string.settings_language_restart_hint)) {
                    // Choosing a language only passes its code to the view model; any restart
                    // comes from the restartRequired effect above.
                    AppLocale.getSupportedLanguages().forEach { language ->
                        OptionRow(
                            languageNames[language.code]?.let { stringResource(it) } ?: language.code,
                            state.languageCode == language.code,
                            { viewModel.setLanguageCode(language.code) },
                        )
                    }
                }
            }

            item {
                SettingsCard(stringResource(R.string.settings_artwork_cache_title), stringResource(R.string.settings_artwork_cache_description)) {
                    // The size is kept in MiB: below 1 MiB it is shown in KB.
                    val size = when {
                        // Zero or a negative size reads as empty; below 1 MiB the value is
                        // multiplied by 1024, so 0.5 MiB shows as 512 KB.
                        state.cacheSizeMb <= 0f -> stringResource(R.string.settings_cache_empty)
                        state.cacheSizeMb < 1f -> stringResource(R.string.settings_cache_size_kb, state.cacheSizeMb * 1024f)
                        else -> stringResource(R.string.settings_cache_size_mb, state.cacheSizeMb)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // After a clear, the cleared note is appended to the size text after a " ·
                        // " separator.
                        SettingLabel(
                            stringResource(R.string.settings_cache_size_label),
                            if (state.cacheCleared) "$size · ${stringResource(R.string.settings_cache_cleared)}" else size,
                            Modifier.weight(1f),
                        )
                        TextButton(onClick = ClearCacheAction(viewModel)) {
                            Text(stringResource(R.string.settings_cache_clear_button))
                        }
                    }
                }
            }

            item {
                SettingsCard(stringResource(R.string.diag_section_title), stringResource(R.string.diag_section_description)) {
                    ActionRow(
                        stringResource(R.string.diag_export_report_label),
                        stringResource(R.string.diag_export_report_subtitle),
                        ExportDiagnosticsAction(viewModel),
                    )
                    // Read here because stringResource is composable and cannot be called inside
                    // the click lambda.
                    val comingSoon = stringResource(R.string.settings_send_to_dev_coming_soon)
                    // This row passes null as its description, so only the title is drawn; a tap
                    // shows a short toast with that text.
                    ActionRow(stringResource(R.string.diag_send_to_dev_label), null, {
                        Toast.makeText(context, comingSoon, Toast.LENGTH_SHORT).show()
                    })
                }
            }

            item { AboutSection() }

            // Trailing space of MiniPlayerClearance height after the last card.
            item { Spacer(Modifier.height(MiniPlayerClearance)) }
        }
    }
}

/** A rounded card with a title and description over its own settings. */
@Composable
internal fun SettingsCard(title: String, description: String, content: @Composable ColumnScope.() -> Unit) {
    // Title and description come first, then the caller's rows, all spaced 8 dp apart by the
    // Column. content runs in ColumnScope, so rows can use weight and alignment.
    val c = LocalAppColors.current
    Surface(shape = RoundedCornerShape(16.dp), color = c.surface, tonalElevation = 1.dp) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = c.onSurface, fontWeight = FontWeight.Medium)
            Text(description, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
            content()
        }
    }
}

/**
 * Title over an optional description; null draws the title alone. The 4 dp top padding is added
 * after the caller's modifier.
 */
@Composable
internal fun SettingLabel(title: String, description: String?, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    Column(modifier.padding(top = 4.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge, color = c.onSurface)
        if (description != null) {
            Text(description, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
        }
    }
}

/**
 * The label takes weight(1f), pushing the switch to the end. Only the unchecked colours are
 * overridden; checked ones keep the defaults. enabled affects only the switch, not the label.
 */
@Composable
internal fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    val c = LocalAppColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SettingLabel(title, description, Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                uncheckedThumbColor = c.onSurfaceVariant,
                uncheckedTrackColor = c.surfaceVariant,
                uncheckedBorderColor = c.onSurfaceVariant,
            ),
        )
    }
}

/** One choice of a group: a radio button and its label, the whole row clickable. */
@Composable
internal fun OptionRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    description: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The row and the radio button both call onClick and both honour enabled, so a disabled option
    // ignores taps anywhere on it.
    Row(
        modifier.clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick, enabled = enabled)
        SettingLabel(label, description, Modifier.padding(bottom = 4.dp))
    }
}

/**
 * The whole row is clickable, with 4 dp vertical padding inside the click area. The arrow icon has
 * a null content description, so only the labels are announced.
 */
@Composable
internal fun ActionRow(title: String, description: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingLabel(title, description, Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = LocalAppColors.current.onSurfaceVariant)
    }
}

/**
 * steps counts the stops between the two ends, so n steps give n + 2 stops; thumb and track
 * colours come from the app colours.
 */
@Composable
private fun SettingsSlider(value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, onValueChange: (Float) -> Unit) {
    val c = LocalAppColors.current
    Slider(
        value = value,
        onValueChange = onValueChange,
        valueRange = range,
        steps = steps,
        colors = SliderDefaults.colors(thumbColor = c.primary, activeTrackColor = c.primary, inactiveTrackColor = c.outline),
    )
}
