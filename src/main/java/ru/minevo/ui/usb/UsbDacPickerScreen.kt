/*
 * Renders USB DAC settings from the single state that UsbDacPickerViewModel publishes. It shows a
 * route card choosing the system output or the internal DAC, one row per attached USB DAC, a card
 * for a saved DSD32 profile when one exists, and a card of advanced USB options. The screen keeps
 * no state of its own: every click, switch and slider change calls a view model method. The UI
 * moves only when the view model emits the changed state back, which holds for the sliders too.
 */
package ru.minevo.ui.usb

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import ru.minevo.core.model.DsdMode
import ru.minevo.data.source.AudioConstants
import ru.minevo.ui.MiniPlayerClearance
import ru.minevo.ui.R
import ru.minevo.ui.settings.OptionRow
import ru.minevo.ui.settings.SettingLabel
import ru.minevo.ui.settings.SettingsCard
import ru.minevo.ui.settings.SwitchRow
import ru.minevo.ui.theme.EdgeToEdgeTopBar
import ru.minevo.ui.theme.LocalAppColors

/**
 * TopAppBar is experimental in Material 3, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsbDacPickerScreen(
    onBack: () -> Unit = {},
    viewModel: UsbDacPickerViewModel = hiltViewModel(),
) {
    val c = LocalAppColors.current
    // Collection stops while the lifecycle is below STARTED and resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val s = ComposableSingletonsUsbDacPickerScreenKt

    Scaffold(
        topBar = {
            EdgeToEdgeTopBar(backgroundColor = c.background) {
                // Zero window insets keep TopAppBar from adding status bar padding of its own
                // inside the top bar wrapper.
                TopAppBar(
                    title = s.titleText,
                    navigationIcon = { IconButton(onClick = onBack, content = s.backIcon) },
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
            item {
                // The route card always comes first, even when no USB device is attached.
                SettingsCard(stringResource(R.string.usb_dac_picker_title), stringResource(R.string.usb_dac_picker_description)) {
                    // A selected DAC that is unplugged leaves playback on the system output.
                    val fallback = state.selectedDac != null && !state.selectedDacConnected
                    // The system row counts as selected in two cases: the selected DAC is
                    // unplugged, or no DAC id is selected and the internal DAC is off. For
                    // example, selectedId null with internalDacActive false selects it, and a
                    // selected but disconnected DAC selects it and also swaps in the fallback
                    // label.
                    OptionRow(
                        stringResource(if (fallback) R.string.usb_dac_system_route_active_fallback else R.string.usb_dac_system_route),
                        fallback || (state.selectedId == null && !state.internalDacActive),
                        SelectSystemRouteAction(viewModel),
                        stringResource(R.string.usb_dac_system_route_subtitle),
                    )
                    // Selection of this row depends only on internalDacActive.
                    OptionRow(
                        stringResource(R.string.usb_dac_dap_route),
                        state.internalDacActive,
                        SelectInternalDacRouteAction(viewModel),
                        stringResource(R.string.usb_dac_dap_route_subtitle),
                    )
                }
            }

            // The placeholder stands in only for the device rows; the cards after it still render.
            if (state.devices.isEmpty()) {
                item {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = c.surface, content = s.notConnectedPlaceholder)
                }
            }
            // Rows are keyed by dac.id, so ids must be unique in the list because LazyColumn
            // rejects duplicate keys; the stable key also keeps a row's identity when the list
            // reorders.
            items(state.devices, key = { it.dac.id }) { item ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = c.surface) {
                    // Tapping anywhere on the row and tapping the radio button both call
                    // selectDevice with the same item.
                    Row(
                        Modifier.clickable { viewModel.selectDevice(item) }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection compares the id with selectedId, not with whether the device
                        // is connected.
                        val selected = item.dac.id == state.selectedId
                        RadioButton(selected = selected, onClick = { viewModel.selectDevice(item) })
                        // The subtitle joins whichever parts are present with " · ". A selected
                        // device with permission shows the selected text, then the granted text;
                        // an unselected one shows only its permission text.
                        SettingLabel(
                            item.dac.displayName,
                            listOfNotNull(
                                stringResource(R.string.usb_dac_selected).takeIf { selected },
                                stringResource(if (item.hasPermission) R.string.usb_dac_permission_granted else R.string.usb_dac_permission_needed),
                            ).joinToString(" · "),
                            Modifier.weight(1f).padding(bottom = 4.dp),
                        )
                        // The permission button appears only without permission; tapping the row
                        // still calls selectDevice either way.
                        if (!item.hasPermission) {
                            Button(onClick = { viewModel.requestPermission(item) }, content = s.requestPermissionLabel)
                        }
                    }
                }
            }

            // A DSD32 profile learned for the selected DAC can be forgotten here.
            if (state.dsd32Override != null) {
                item {
                    SettingsCard(stringResource(R.string.settings_dsd32_saved_title), stringResource(R.string.settings_dsd32_saved_summary)) {
                        // The card stays only while dsd32Override is non-null, so after the reset
                        // it disappears once the view model emits the cleared state.
                        TextButton(onClick = viewModel::resetDsd32ForCurrentDac, content = s.dsd32ResetLabel)
                    }
                }
            }

            item {
                SettingsCard(stringResource(R.string.settings_usb_advanced_title), stringResource(R.string.settings_usb_advanced_description)) {
                    // The label and the slider both read usbDacEstablishDelayMs. The slider's 39
                    // steps cut 0..2000 into 40 intervals, and roundToInt turns a dragged float
                    // such as 149.7 into 150 before it reaches the view model.
                    SettingLabel(
                        stringResource(R.string.settings_usb_dac_delay, state.usbDacEstablishDelayMs),
                        stringResource(R.string.settings_usb_dac_delay_description),
                    )
                    // 0..2000 ms in 50 ms steps, the range the store keeps.
                    Slider(
                        value = state.usbDacEstablishDelayMs.toFloat(),
                        onValueChange = { viewModel.setUsbDacEstablishDelayMs(it.roundToInt()) },
                        steps = 39,
                        thumb = s.sliderThumb,
                        track = s.sliderTrack,
                        valueRange = 0f..2000f,
                    )
                    // Same pattern for the queue depth: the label formats the current
                    // usbQueueDepth and the slider below reports whole numbers.
                    SettingLabel(
                        stringResource(R.string.settings_usb_queue_depth, state.usbQueueDepth),
                        stringResource(R.string.settings_usb_queue_depth_description),
                    )
                    val minDepth = AudioConstants.USB_DIRECT_BUFFER_COUNT_MIN
                    val maxDepth = AudioConstants.USB_DIRECT_BUFFER_COUNT_MAX
                    // Using max - min - 1 steps puts one stop on every whole number in the range:
                    // for instance, a range of 2..8 gets 5 inner steps, 7 stops in all, each an
                    // integer buffer count.
                    Slider(
                        value = state.usbQueueDepth.toFloat(),
                        onValueChange = { viewModel.setUsbQueueDepth(it.roundToInt()) },
                        steps = maxDepth - minDepth - 1,
                        thumb = s.secondSliderThumb,
                        track = s.secondSliderTrack,
                        valueRange = minDepth.toFloat()..maxDepth.toFloat(),
                    )
                    SettingLabel(stringResource(R.string.settings_dsd_mode_title), stringResource(R.string.settings_dsd_mode_description))
                    // One option per DsdMode entry in declaration order; the row equal to
                    // state.dsdMode shows selected.
                    DsdMode.entries.forEach { mode ->
                        OptionRow(mode.getDisplayLabel(), state.dsdMode == mode, { viewModel.setDsdMode(mode) })
                    }
                    // Holding the DAC keeps the audio engine's output open while paused.
                    SettingLabel(
                        stringResource(R.string.settings_dac_release_mode_title),
                        stringResource(R.string.settings_dac_release_hold_hint).takeIf { state.keepAudioEngineAlive },
                    )
                    // The hold and release rows read the same flag with opposite sense, so exactly
                    // one of them is selected at any time.
                    OptionRow(
                        stringResource(R.string.settings_dac_release_mode_hold),
                        state.keepAudioEngineAlive,
                        { viewModel.setKeepAudioEngineAlive(true) },
                        stringResource(R.string.settings_dac_release_mode_hold_subtitle),
                    )
                    OptionRow(
                        stringResource(R.string.settings_dac_release_mode_release),
                        !state.keepAudioEngineAlive,
                        { viewModel.setKeepAudioEngineAlive(false) },
                        stringResource(R.string.settings_dac_release_mode_release_subtitle),
                    )
                    // Both switches pass the view model setters directly as their change
                    // callbacks.
                    SwitchRow(
                        stringResource(R.string.settings_auto_audio_focus_title),
                        stringResource(R.string.settings_auto_audio_focus_description),
                        state.autoRequestAudioFocus,
                        viewModel::setAutoRequestAudioFocus,
                    )
                    SwitchRow(
                        stringResource(R.string.settings_usb_attach_launch_title),
                        stringResource(R.string.settings_usb_attach_launch_description),
                        state.usbAttachLaunchEnabled,
                        viewModel::setUsbAttachLaunchEnabled,
                    )
                }
            }

            // The trailing spacer lets the last card scroll clear of the mini player.
            item { Spacer(Modifier.height(MiniPlayerClearance)) }
        }
    }
}
