/*
 * Draws a centred row of previous, play/pause and next buttons that forward clicks to the caller's
 * callbacks, with all three disabled together when enabled is false. isPlaying is the only state
 * input. It retargets 350 ms animations for the play/pause container colour, icon colour, shadow
 * elevation, ring colour and ring width. It also chooses between a radial glow behind the button
 * (playing) and a breathing scale on the button (paused). Both infinite pulses run all the time,
 * and isPlaying only decides which one is visibly applied.
 */
package ru.minevo.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.minevo.ui.R

/**
 * Shared content for the previous button: a 28dp icon inside a 48dp IconButton, with its
 * description resolved from string resources at composition time.
 */
internal val skipPreviousIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.SkipPrevious,
        contentDescription = stringResource(R.string.player_ctrl_previous),
        modifier = Modifier.size(28.dp),
    )
}

/**
 * Same pattern as skipPreviousIcon, so both skip buttons keep identical icon size and tinting
 * rules.
 */
internal val skipNextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.SkipNext,
        contentDescription = stringResource(R.string.player_ctrl_next),
        modifier = Modifier.size(28.dp),
    )
}

/**
 * Buttons row: **Back · Play/Pause · Skip**.
 *
 * - Neutral skip buttons use [MaterialTheme.colorScheme.onSurface] for the icon tint.
 * - The Play/Pause button uses [MaterialTheme.colorScheme.primary] while playing so that it
 *   stands out from the neutral skip buttons.
 * - While playing, Play/Pause has a soft radial glow, a stronger shadow and a ring;
 *   while paused, it pulses gently.
 */
@Composable
fun PlayerControls(
    isPlaying: Boolean,
    enabled: Boolean,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so every animation target and button colour below uses the same theme scheme.
    val cs = MaterialTheme.colorScheme

    // ── Glow pulse: for the playing state ───────────────────────────────
    val infiniteTransition = rememberInfiniteTransition()
    // Swings between 0.3 and 0.7 over 1200 ms and back, and keeps running while paused. Only the
    // aura reads it, and the aura exists only while playing. Multiplied by the gradient's 0.4
    // centre alpha, the aura's centre opacity moves between 0.12 and 0.28.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glowAlpha",
    )

    // ── Scale pulse: subtle breathing effect for the paused state ───────
    val scalePulse by rememberInfiniteTransition()
        .animateFloat(
            initialValue = 0.92f,
            targetValue = 1.03f,
            animationSpec = infiniteRepeatable(
                animation = tween(900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pausePulse",
        )

    // ── Smooth transition of container color ────────────────────────────
    val pauseColor by animateColorAsState(
        targetValue = if (isPlaying) cs.primary else cs.primaryContainer,
        animationSpec = tween(350),
        label = "playPauseContainer",
    )
    // Changes in isPlaying move both colours together over 350 ms, so the icon keeps its pairing
    // (onPrimary on primary, onPrimaryContainer on primaryContainer) during the fade. Disabled
    // colours come from the library defaults, because only container and content colours are
    // passed.
    val pauseIconColor by animateColorAsState(
        targetValue = if (isPlaying) cs.onPrimary else cs.onPrimaryContainer,
        animationSpec = tween(350),
        label = "playPauseContent",
    )

    // ── Smooth transition of shadow/elevation ───────────────────────────
    val shadowElev by animateDpAsState(
        targetValue = if (isPlaying) 16.dp else 6.dp,
        animationSpec = tween(350),
        label = "playPauseShadow",
    )

    // ── Smooth transition of ring ───────────────────────────────────────
    val ringColor by animateColorAsState(
        targetValue = if (isPlaying) cs.primary.copy(alpha = 0.5f) else Color.Transparent,
        animationSpec = tween(350),
        label = "playPauseRing",
    )
    // While paused the ring animates to 0dp and transparent, so the border modifier stays in the
    // chain but draws nothing visible.
    val ringWidth by animateDpAsState(
        targetValue = if (isPlaying) 2.dp else 0.dp,
        animationSpec = tween(350),
        label = "playPauseRingWidth",
    )

    // Slots of 48, 66 and 48dp plus two 12dp gaps give a 186dp row, centred horizontally within
    // whatever width the caller's modifier gives.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Skip-previous ────────────────────────────────────────────────
        IconButton(
            onClick = onPrevious,
            modifier = Modifier.size(48.dp),
            enabled = enabled,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = cs.onSurface,
                disabledContentColor = cs.onSurface.copy(alpha = 0.38f),
            ),
        ) {
            skipPreviousIcon()
        }

        // ── Play / Pause — primary accent, glow, pulse ──────────────────
        Box(
            modifier = Modifier.size(66.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The aura is composed only while playing, so on pause it disappears at once instead
            // of fading out.
            if (isPlaying) {
                // Aura under the button (radial gradient, alive animation)
                Canvas(
                    modifier = Modifier
                        .requiredSize(80.dp)
                        .graphicsLayer { alpha = glowAlpha },
                ) {
                    // requiredSize lets the 80dp canvas ignore the 66dp box and overflow by 7dp on
                    // each side, centred. The circle's radius is half the smaller side (40dp), and
                    // the gradient goes from 0.4 alpha primary at the centre to fully transparent
                    // at the edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                cs.primary.copy(alpha = 0.4f),
                                cs.primary.copy(alpha = 0f),
                            ),
                        ),
                        radius = size.minDimension / 2f,
                    )
                }
            }

            // Modifier order matters here: the scale layer comes before shadow and border, so the
            // shadow and ring scale together with the button. The 64dp button leaves 1dp of slack
            // per side in the 66dp box.
            FilledIconButton(
                onClick = onPlayPause,
                modifier = Modifier
                    .size(64.dp)
                    // Scale pulsing — only in pause mode
                    .graphicsLayer {
                        // The pulse state is read inside the layer block, so each frame updates
                        // only the graphics layer rather than recomposing the row. When playback
                        // starts, scale returns to 1 from wherever the pulse was.
                        if (!isPlaying) {
                            // The pulse runs from 0.92 to 1.03, so the 64dp button spans about
                            // 58.9 to 65.9dp and stays inside the 66dp box.
                            scaleX = scalePulse
                            scaleY = scalePulse
                        }
                    }
                    // Shadow with accent tint
                    .shadow(
                        elevation = shadowElev,
                        shape = CircleShape,
                        ambientColor = cs.primary.copy(alpha = if (isPlaying) 0.4f else 0.15f),
                        spotColor = cs.primary.copy(alpha = if (isPlaying) 0.6f else 0.25f),
                    )
                    // Accent ring — visible while playing
                    .border(
                        width = ringWidth,
                        color = ringColor,
                        shape = CircleShape,
                    ),
                enabled = enabled,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = pauseColor,
                    contentColor = pauseIconColor,
                ),
            ) {
                // Icon and description flip together: while playing, the button shows and
                // announces Pause, the action a click would trigger.
                val icon = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow
                val description = if (isPlaying) {
                    stringResource(R.string.player_ctrl_pause)
                } else {
                    stringResource(R.string.player_ctrl_play)
                }
                Icon(
                    imageVector = icon,
                    contentDescription = description,
                    modifier = Modifier.size(32.dp),
                )
            }
        }

        // ── Skip-next ────────────────────────────────────────────────────
        IconButton(
            onClick = onNext,
            modifier = Modifier.size(48.dp),
            enabled = enabled,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = cs.onSurface,
                disabledContentColor = cs.onSurface.copy(alpha = 0.38f),
            ),
        ) {
            skipNextIcon()
        }
    }
}
