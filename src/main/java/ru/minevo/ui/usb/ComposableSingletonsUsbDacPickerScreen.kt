/*
 * Holds the USB DAC picker screen's fixed composable slot contents as vals on one object, so each
 * slot receives the same lambda instance on every recomposition rather than a new one. Text is
 * read through stringResource when composed, so labels follow the current locale and resources.
 * The slider pieces are passed as thumb and track slots, and the placeholder fills the area when
 * no DAC is present.
 */
package ru.minevo.ui.usb

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.minevo.ui.R

// Static composable lambdas shared by the USB DAC picker screen.
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsUsbDacPickerScreenKt {
    // Top bar title
    internal val titleText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.usb_dac_title))
    }

    // Top bar back icon
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.usb_dac_back)
        )
    }

    // Permission request button label
    internal val requestPermissionLabel: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver matches the content-lambda type of row-based slots such as button
        // content, so this label can be passed there directly.
        Text(stringResource(R.string.usb_dac_request_permission))
    }

    /**
     * The SliderState argument is ignored, so the thumb is always 16 dp whatever the slider's
     * value; remember keeps one interaction source across recompositions of this thumb.
     */
    internal val sliderThumb: @Composable (SliderState) -> Unit = @Composable {
        SliderDefaults.Thumb(
            interactionSource = remember { MutableInteractionSource() },
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * Only the track reads the state, which lets it draw active and inactive lengths from the
     * current value while its height stays at a thin 2 dp.
     */
    internal val sliderTrack: @Composable (SliderState) -> Unit = @Composable { sliderState ->
        SliderDefaults.Track(
            sliderState = sliderState,
            modifier = Modifier.height(2.dp)
        )
    }

    /**
     * Built the same way as sliderThumb but kept as its own instance for the second slider.
     */
    internal val secondSliderThumb: @Composable (SliderState) -> Unit = @Composable {
        SliderDefaults.Thumb(
            interactionSource = remember { MutableInteractionSource() },
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * Matches sliderTrack exactly, giving the second slider the same 2 dp track.
     */
    internal val secondSliderTrack: @Composable (SliderState) -> Unit = @Composable { sliderState ->
        SliderDefaults.Track(
            sliderState = sliderState,
            modifier = Modifier.height(2.dp)
        )
    }

    // DSD32 reset button label
    internal val dsd32ResetLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.settings_dsd32_reset_action))
    }

    // Placeholder shown when no USB DAC is connected
    internal val notConnectedPlaceholder: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so a null description leaves screen readers with the two
            // texts alone.
            Icon(
                Icons.Rounded.Usb,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The 16 dp spacer matches the row's outer padding, which keeps gaps even around the
            // 40 dp icon.
            Spacer(Modifier.size(16.dp))
            Column {
                Text(
                    stringResource(R.string.usb_dac_not_connected),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall
                )
                // The 4 dp top padding sets this hint slightly apart from the title, and the
                // onSurfaceVariant colour ranks it below the title.
                Text(
                    stringResource(R.string.usb_dac_connect_hint),
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
