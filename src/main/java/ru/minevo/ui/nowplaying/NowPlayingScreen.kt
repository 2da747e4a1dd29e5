/*
 * Draws the full-screen player from the view model's flows. On narrow screens it is one scrolling
 * column; when rememberIsWide() is true, the art sits on the left and a scrolling control column
 * on the right. Both layouts use the same pieces: PaletteBackground behind everything,
 * VinylAlbumArt, the sleep timer button, PlayerBody (titles, badges, seek bar, transport and
 * volume), the visualizer and SignalPathCard. The seek bar's drag value is a MutableState owned by
 * NowPlayingScreen and handed both to PlayerBody and to the position collector. Spectrum analysis
 * follows the lifecycle, and the sleep timer dialog is shown from local state over either layout.
 */
package ru.minevo.ui.nowplaying

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.RepeatMode
import ru.minevo.ui.R
import ru.minevo.ui.components.AudioVisualizer
import ru.minevo.ui.components.MarqueeText
import ru.minevo.ui.components.PaletteBackground
import ru.minevo.ui.components.PlayerControls
import ru.minevo.ui.components.SignalPathCard
import ru.minevo.ui.components.VinylAlbumArt
import ru.minevo.ui.filebrowser.FormatBadge
import ru.minevo.ui.formatDuration
import ru.minevo.ui.rememberIsWide

/**
 * Полноэкранный плеер: винил или обложка, визуализатор, перемотка, управление, громкость,
 * таймер сна и путь сигнала. На широком экране обложка слева, управление справа.
 */
@Composable
fun NowPlayingScreen(viewModel: NowPlayingViewModel = hiltViewModel()) {
    // Every flow is collected with collectAsStateWithLifecycle, so collection stops while the
    // lifecycle is below STARTED and the last value stays on screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val vizData by viewModel.vizData.collectAsStateWithLifecycle()
    val visualizerEnabled by viewModel.visualizerEnabled.collectAsStateWithLifecycle()
    val showFullCover by viewModel.vinylShowFullCover.collectAsStateWithLifecycle()
    val audioQuality by viewModel.currentAudioFormat.collectAsStateWithLifecycle()
    val signalPath by viewModel.signalPath.collectAsStateWithLifecycle()
    // Dialog flags are plain remembered UI state, lost when the screen leaves composition;
    // sleepAutoDismiss is set only after a timer is started from the sheet and is reset by close.
    var showSleepTimer by remember { mutableStateOf(false) }
    var sleepAutoDismiss by remember { mutableStateOf(false) }

    // Анализ спектра нужен визуализатору: включён, пока экран на переднем плане.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Also keyed on visualizerEnabled, so toggling the setting disposes this effect and registers
    // a fresh observer. A newly added observer is replayed the events up to the current state, so
    // on a resumed screen it gets ON_RESUME at once and applies the new value.
    DisposableEffect(lifecycleOwner, visualizerEnabled) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.setAnalysisEnabled(visualizerEnabled)
                Lifecycle.Event.ON_PAUSE -> viewModel.setAnalysisEnabled(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a DisposableEffectResult; the one
        // ObserverDisposableEffect returns is what runs when the keys change or the screen leaves
        // composition.
        ObserverDisposableEffect(lifecycleOwner, observer, viewModel)
    }

    // While dragging, the slider shows its own value; a jump back (new track) drops it.
    val lastPositionMs = remember { mutableLongStateOf(0L) }
    // Null means no drag is in progress, so the slider and the elapsed-time label follow
    // state.positionMs; a non-null value overrides both.
    val sliderValue = remember { mutableStateOf<Float?>(null) }
    // distinctUntilChanged passes on only real position changes, not every other state update.
    // Keyed on viewModel, this collection starts once and is not restarted by recomposition.
    LaunchedEffect(viewModel) {
        viewModel.state.map { it.positionMs }.distinctUntilChanged()
            .collect(PositionCollector(lastPositionMs, sliderValue))
    }

    // Converted to a String once so PaletteBackground and both VinylAlbumArt calls get the same
    // value; it is null when there is no track or no artwork.
    val artworkUri = state.currentTrack?.artworkUri?.toString()
    // Wrapped as composable lambdas so each layout can place the visualizer and the sleep button
    // at its own spot without repeating their code.
    val visualizer: @Composable () -> Unit = {
        if (visualizerEnabled) {
            AudioVisualizer(bars = vizData, isActive = state.isPlaying, modifier = Modifier.padding(vertical = 8.dp))
        }
    }
    val sleepTimerButton: @Composable () -> Unit = {
        SleepTimerButton(state) { showSleepTimer = true }
    }

    Box(Modifier.fillMaxSize()) {
        PaletteBackground(artworkUri)
        if (rememberIsWide()) {
            // On wide screens the art is sized from the height: 96 dp is taken off and the result
            // is kept within 160..420. For example, 411 dp high gives 315 dp, and 600 dp gives
            // 420.
            val artSize = (LocalConfiguration.current.screenHeightDp - 96).coerceIn(160, 420)
            Row(
                Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The Column only centres the art horizontally within its part of the Row.
                    VinylAlbumArt(
                        artworkUri = artworkUri,
                        sizeDp = artSize,
                        isPlaying = state.isPlaying,
                        showFullCover = showFullCover,
                        onToggleShowFullCover = remember(viewModel) { ToggleVinylShowFullCoverAltAction(viewModel) },
                    )
                }
                // Only the right-hand side scrolls; weight(1f) gives it all the width left after
                // the art and the 24 dp gap.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    sleepTimerButton()
                    // Each action is built inside remember(viewModel), so the same object survives
                    // the frequent recompositions caused by position updates. The wide layout
                    // passes the Alt variants, the narrow one the plain ones.
                    PlayerBody(
                        state = state,
                        qualityLabel = audioQuality?.label,
                        isBitPerfect = signalPath.quality.isBitPerfect,
                        sliderValue = sliderValue,
                        onSeek = viewModel::seekTo,
                        onVolume = viewModel::setPlayerVolume,
                        onPlayPause = remember(viewModel) { PlayPauseAltAction(viewModel) },
                        onNext = remember(viewModel) { NextAltAction(viewModel) },
                        onPrevious = remember(viewModel) { PreviousAltAction(viewModel) },
                        onToggleShuffle = remember(viewModel) { ToggleShuffleAltAction(viewModel) },
                        onCycleRepeat = remember(viewModel) { CycleRepeatModeAltAction(viewModel) },
                    )
                    visualizer()
                    SignalPathCard(signalPath)
                }
            }
        } else {
            // On narrow screens the art is sized from the width less 64 dp, kept within 160..360:
            // 392 dp wide gives 328 dp, 480 gives 360, and 200 gives 160.
            val artSize = (LocalConfiguration.current.screenWidthDp - 64).coerceIn(160, 360)
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                sleepTimerButton()
                VinylAlbumArt(
                    artworkUri = artworkUri,
                    sizeDp = artSize,
                    isPlaying = state.isPlaying,
                    showFullCover = showFullCover,
                    onToggleShowFullCover = remember(viewModel) { ToggleVinylShowFullCoverAction(viewModel) },
                )
                // Here the visualizer sits between the art and the controls; the wide layout puts
                // it under the controls.
                visualizer()
                PlayerBody(
                    state = state,
                    qualityLabel = audioQuality?.label,
                    isBitPerfect = signalPath.quality.isBitPerfect,
                    sliderValue = sliderValue,
                    onSeek = viewModel::seekTo,
                    onVolume = viewModel::setPlayerVolume,
                    onPlayPause = remember(viewModel) { PlayPauseAction(viewModel) },
                    onNext = remember(viewModel) { NextAction(viewModel) },
                    onPrevious = remember(viewModel) { PreviousAction(viewModel) },
                    onToggleShuffle = remember(viewModel) { ToggleShuffleAction(viewModel) },
                    onCycleRepeat = remember(viewModel) { CycleRepeatModeAction(viewModel) },
                )
                SignalPathCard(signalPath)
                // Bottom space so the signal path card does not end flush against the end of the
                // scroll.
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Drawn after the Box so it appears over either layout; timer state and remaining time are
    // read from the live playback state on every recomposition.
    if (showSleepTimer) {
        // Both flags are cleared together, so a dialog opened later starts with autoDismiss false
        // even if a timer was started the last time.
        val close = { showSleepTimer = false; sleepAutoDismiss = false }
        Dialog(onDismissRequest = close) {
            SleepTimerSheet(
                timerState = state.sleepTimerState,
                remainingMs = state.sleepTimerRemainingMs,
                autoDismiss = sleepAutoDismiss,
                onStart = { minutes, action ->
                    viewModel.startSleepTimer(minutes, action)
                    sleepAutoDismiss = true
                },
                onCancel = viewModel::cancelSleepTimer,
                onDismiss = close,
            )
        }
    }
}

@Composable
private fun SleepTimerButton(state: PlaybackState, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // A timer counts as active whenever sleepTimerState is non-null. The badge then shows the
    // remaining time, falling back to 0 ms when none is reported, and the icon takes the primary
    // colour.
    val active = state.sleepTimerState != null
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        if (active) {
            Text(
                stringResource(R.string.sleep_timer_badge) + " " + formatDuration(state.sleepTimerRemainingMs ?: 0L),
                color = cs.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        IconButton(onClick = onClick) {
            Icon(Icons.Rounded.Bedtime, stringResource(R.string.now_playing_sleep_timer_cd), tint = if (active) cs.primary else cs.onSurfaceVariant)
        }
    }
}

/**
 * Lays out the text, format row, seek bar with times, the shuffle/transport/repeat row and the
 * volume area for one PlaybackState. Every playback change leaves through the callbacks, and
 * sliderValue is the only state written here.
 */
@Composable
private fun PlayerBody(
    state: PlaybackState,
    qualityLabel: String?,
    isBitPerfect: Boolean,
    sliderValue: MutableState<Float?>,
    onSeek: (Long) -> Unit,
    onVolume: (Float) -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val track = state.currentTrack
    Column(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A radio stream title takes the first line and the station moves to the second.
        MarqueeText(
            state.icyTitle ?: track?.title ?: stringResource(R.string.now_playing_nothing_selected),
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            color = cs.onSurface,
            textAlign = TextAlign.Center,
        )
        // Second line: the track title while a stream title is shown, otherwise the artist; it is
        // empty when that value is null.
        Text(
            (if (state.icyTitle != null) track?.title else track?.artist).orEmpty(),
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
        )
        // The format row and quality label appear only while a track is loaded.
        if (track != null) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                FormatBadge(track.format)
                if (isBitPerfect) {
                    Text(stringResource(R.string.now_playing_bit_perfect_label), color = cs.primary, style = MaterialTheme.typography.labelMedium)
                }
                OutputLabel(state)
            }
            qualityLabel?.let { Text(it, color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
        }

        // Seek: the thumb follows the drag and seeks on release.
        val durationMs = state.durationMs
        // The value comes from the drag if there is one, else from the playback position, clamped
        // into the range. durationMs is raised to at least 1 so the range never collapses. With
        // durationMs 0 and position 5000, the range is 0..1, the value is 1 and the slider is
        // disabled. Clearing sliderValue after the seek hands the thumb back to playback.
        Slider(
            value = (sliderValue.value ?: state.positionMs.toFloat()).coerceIn(0f, durationMs.coerceAtLeast(1L).toFloat()),
            onValueChange = { sliderValue.value = it },
            onValueChangeFinished = {
                sliderValue.value?.let { onSeek(it.toLong()) }
                sliderValue.value = null
            },
            valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
            enabled = durationMs > 0,
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(Modifier.fillMaxWidth()) {
            // While dragging, the elapsed time shows the drag position, which is where the release
            // will seek.
            Text(formatDuration(sliderValue.value?.toLong() ?: state.positionMs), color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text(formatDuration(durationMs), color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }

        // The transport controls take the width between the shuffle and repeat buttons. They are
        // disabled while no track is loaded, but shuffle and repeat stay clickable.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onToggleShuffle) {
                Icon(Icons.Rounded.Shuffle, stringResource(R.string.now_playing_shuffle_cd), tint = if (state.shuffleEnabled) cs.primary else cs.onSurfaceVariant)
            }
            PlayerControls(
                isPlaying = state.isPlaying,
                enabled = track != null,
                onPlayPause = onPlayPause,
                onNext = onNext,
                onPrevious = onPrevious,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onCycleRepeat) {
                // RepeatMode.ONE gets the repeat-one icon; any mode other than OFF is tinted
                // primary.
                Icon(
                    if (state.repeatMode == RepeatMode.ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                    stringResource(R.string.now_playing_repeat_cd),
                    tint = if (state.repeatMode != RepeatMode.OFF) cs.primary else cs.onSurfaceVariant,
                )
            }
        }

        // The player's own volume drives a direct DAC only; other outputs follow the system volume.
        if (state.audioOutputType.isDirectDac) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Rounded.VolumeUp, stringResource(R.string.now_playing_volume_cd), Modifier.size(20.dp), tint = cs.onSurfaceVariant)
                // The Slider uses its default 0..1 range, so playerVolume and the values sent to
                // onVolume are in 0f..1f.
                Slider(value = state.playerVolume, onValueChange = onVolume, modifier = Modifier.weight(1f).padding(start = 8.dp))
            }
            // The extra hint appears only when usbVolumeHardware is set, below the slider.
            if (state.usbVolumeHardware) {
                Text(stringResource(R.string.now_playing_volume_hint_hw), color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Text(stringResource(R.string.now_playing_volume_hint), color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** Выход: тип устройства и частота на выходе. */
@Composable
private fun OutputLabel(state: PlaybackState) {
    // The four named output types map to fixed strings; any other type shows the device name
    // reported in state.
    val device = when (state.audioOutputType) {
        AudioOutputType.USB_DAC -> stringResource(R.string.now_playing_usb_dac)
        AudioOutputType.BLUETOOTH_A2DP -> stringResource(R.string.now_playing_bluetooth)
        AudioOutputType.WIRED_HEADSET -> stringResource(R.string.now_playing_headphones)
        AudioOutputType.INTERNAL_DAC -> stringResource(R.string.now_playing_internal_dac)
        else -> state.activeDeviceName
    }
    // Bluetooth uses its own output rate when one above 0 is reported; otherwise the rate comes
    // from audioInfo, or is 0 when audioInfo is null.
    val outputRate = if (state.audioOutputType == AudioOutputType.BLUETOOTH_A2DP && state.btOutputSampleRate > 0) {
        state.btOutputSampleRate
    } else {
        state.audioInfo?.outputSampleRate ?: 0
    }
    // Integer division drops the fraction, so 44100 shows as 44 and 96000 as 96; a rate of 0 adds
    // nothing.
    val rate = if (outputRate > 0) " · " + stringResource(R.string.now_playing_khz_format, outputRate / 1000) else ""
    // Nothing is drawn when the device name is blank and there is no rate.
    if (device.isNotBlank() || rate.isNotEmpty()) {
        Text(device + rate, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}
