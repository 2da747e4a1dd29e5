/*
 * Renders the body of a sleep-timer dialog, switching between two layouts according to whether a
 * timer state is present. SleepTimerSheet wraps the content in a rounded surface. It shows
 * ActiveTimerContent when timerState is non-null and InactiveTimerContent otherwise. The inactive
 * layout reports only a chosen preset in minutes, which SleepTimerSheet forwards to onStart with
 * SleepTimerAction.PAUSE. The active layout shows the remaining time and lets the user close the
 * sheet or cancel the timer. Nothing here keeps state; all data and actions come through the
 * caller's parameters and callbacks.
 */
package ru.minevo.ui.nowplaying

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessAlarm
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.minevo.core.model.SleepTimerAction
import ru.minevo.core.model.SleepTimerState
import ru.minevo.ui.R
import ru.minevo.ui.formatDuration

/**
 * Presets are shown in this order, one clickable row each, so adding a value here adds a row to
 * the inactive layout.
 */
private val PresetMinutes = listOf(5, 15, 30, 45, 60, 120)
private val DialogBg = Color(0xEE121212)

/**
 * Only the nullness of timerState picks the layout; remainingMs is passed on unchecked, so a
 * non-null state with a null remainingMs still shows the active layout with 0:00.
 */
@Composable
fun SleepTimerSheet(
    timerState: SleepTimerState?,
    remainingMs: Long?,
    autoDismiss: Boolean = false,
    onStart: (minutes: Int, action: SleepTimerAction) -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = DialogBg,
        tonalElevation = 8.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The action handed to onStart is fixed at PAUSE here, because the inactive layout
            // never chooses one.
            if (timerState != null) {
                // ACTIVE STATE — big timer display + optional auto-dismiss after delay
                ActiveTimerContent(remainingMs, autoDismiss, onCancel, onDismiss)
            } else {
                // INACTIVE STATE — preset list + cancel
                InactiveTimerContent(
                    onStart = { minutes -> onStart(minutes, SleepTimerAction.PAUSE) },
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

@Composable
private fun ActiveTimerContent(
    remainingMs: Long?,
    autoDismiss: Boolean,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme

    // Auto-dismiss after 2 seconds
    if (autoDismiss) {
        // Keyed on Unit, the effect starts once when this branch enters composition, and
        // recompositions do not restart the 2-second wait. Because it sits inside the if, the
        // effect is cancelled if autoDismiss turns false or the active layout leaves composition.
        // In that case onDismiss is not called.
        LaunchedEffect(Unit) {
            delay(2000)
            onDismiss()
        }
    }

    // Null, zero and negative values all fall back to "0:00". For example, remainingMs = -50 shows
    // 0:00 instead of passing a negative value to formatDuration.
    val displayText = if (remainingMs != null && remainingMs > 0) {
        formatDuration(remainingMs)
    } else {
        "0:00"
    }

    Text(
        stringResource(R.string.sleep_timer_title),
        color = cs.onSurface,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
    )
    Spacer(Modifier.height(16.dp))
    Text(
        displayText,
        color = cs.primary,
        style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold),
    )
    Spacer(Modifier.height(16.dp))
    Text(
        stringResource(R.string.sleep_timer_remaining),
        color = cs.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(20.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Close only dismisses the sheet; the timer is left running.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.weight(1f),
        ) {
            Text(stringResource(R.string.sleep_timer_close))
        }
        // onCancel runs before onDismiss, so the timer is cancelled before the sheet is asked to
        // close.
        Button(
            onClick = { onCancel(); onDismiss() },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(
                containerColor = cs.errorContainer,
                contentColor = cs.onErrorContainer,
            ),
        ) {
            Text(stringResource(R.string.sleep_timer_cancel_timer))
        }
    }
}

@Composable
private fun InactiveTimerContent(
    onStart: (minutes: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme

    Text(
        stringResource(R.string.sleep_timer_title),
        color = cs.onSurface,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
    )
    Spacer(Modifier.height(20.dp))

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Each row's click lambda captures its own minutes value, so tapping the third row calls
        // onStart(30).
        for (minutes in PresetMinutes) {
            // The label is built from a format resource that takes the minute count, so its
            // wording and order come from the resources.
            val label = stringResource(R.string.sleep_timer_minutes_format, minutes)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(cs.surfaceVariant.copy(alpha = 0.6f))
                    .clickable { onStart(minutes) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.AccessAlarm, contentDescription = null,
                    Modifier.size(20.dp), tint = cs.onSurfaceVariant,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    label, Modifier.weight(1f),
                    color = cs.onSurface, style = MaterialTheme.typography.bodyLarge,
                )
                // Every row shows the same stop-playback hint, which matches the fixed PAUSE
                // action that SleepTimerSheet attaches.
                Text(
                    stringResource(R.string.sleep_timer_stop_playback),
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    // This button only dismisses the sheet; no timer is started or cancelled.
    Button(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = cs.surfaceVariant,
            contentColor = cs.onSurface,
        ),
    ) {
        Text(stringResource(R.string.sleep_timer_cancel))
    }
}
