/*
 * Draws a 100 dp tall audio visualizer on a Compose Canvas, and each tap switches it to the next
 * of six drawing styles. On every draw pass the composable turns the optional `bars` input into
 * one amplitude per column and writes it into a remembered `amplitudes` array. Real input gets
 * peak-hold with decay, a null input gets an animated idle pattern while active, and an inactive
 * null input gets a floor height. It then passes that array, with the shared `gap`, `barW` and
 * height, to one DrawScope style function. All styles place column i at gap + i * (barW + gap),
 * and most color it with `getRainbowColor` shifted by the animated hue.
 */
package ru.minevo.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

private val BarColorTop = Color(0xFFFF6B9D)
private val BarColorMid = Color(0xFFFFD700)
private val BarColorLow = Color(0xFF00E5FF)

private const val GAIN = 2.2f
private const val SILENCE_THRESHOLD = 0.005f
private const val DECAY_FACTOR = 0.85f
private const val MIN_BAR_HEIGHT_RATIO = 0.03f

// ──────────────────────────────────────────────────────────────────────────────
// Public composable
// ──────────────────────────────────────────────────────────────────────────────

@Composable
fun AudioVisualizer(
    bars: FloatArray?,
    modifier: Modifier = Modifier,
    barCount: Int = 50,
    isActive: Boolean = true,
    initialStyle: VisualizerStyle = VisualizerStyle.TICKS,
) {
    // Remembered without keys, so a later change to `initialStyle` does not reset the style the
    // user has tapped to.
    var currentStyle by remember { mutableStateOf(initialStyle) }

    // Clamping to at least 1 keeps the divisions by the column count in the draw block from
    // dividing by zero.
    val safeBarCount = barCount.coerceAtLeast(1)
    // Holds each column's displayed level from the previous draw pass so it can decay. It is a
    // plain array mutated inside the draw lambda, so writing it never triggers recomposition, and
    // it is recreated (all zeros) only when the column count changes.
    val smoothedBars = remember(safeBarCount) { FloatArray(safeBarCount) }

    val amplitudes = remember(safeBarCount) { FloatArray(safeBarCount) }

    // Runs from 0 to 360 over 8000 ms and then restarts. It is added to each column's rainbow
    // position so the colors drift sideways.
    val infiniteTransition = rememberInfiniteTransition(label = "vizHue")
    val hueShift by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000),
            repeatMode = RepeatMode.Restart,
        ),
        label = "vizHue",
    )

    // Goes 0 → 1 → 0 with 1600 ms per direction. It drives the idle pattern and the phase of the
    // 3D wave.
    val breatheTransition = rememberInfiniteTransition(label = "vizBreathe")
    val breathe by breatheTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "vizBreathe",
    )

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(100.dp)
            .pointerInput(Unit) {
                // `pointerInput(Unit)` is never restarted, but the handler reads `currentStyle`
                // through its state delegate, so every tap sees the current style.
                detectTapGestures {
                    currentStyle = when (currentStyle) {
                        VisualizerStyle.BARS -> VisualizerStyle.MIRROR
                        VisualizerStyle.MIRROR -> VisualizerStyle.DOTS
                        VisualizerStyle.DOTS -> VisualizerStyle.WAVE_3D
                        VisualizerStyle.WAVE_3D -> VisualizerStyle.TICKS
                        VisualizerStyle.TICKS -> VisualizerStyle.NEON_GLOW
                        VisualizerStyle.NEON_GLOW -> VisualizerStyle.BARS
                    }
                }
            },
    ) {
        val w = size.width
        val h = size.height
        // The gap is one third of a slot, which makes n bars plus n + 1 gaps fill the width
        // exactly. For w = 300 and 50 bars, gap = 2 and barW = (300 − 102) / 50 = 3.96.
        val gap = w / (safeBarCount * 3f)
        // The 1 px floor means a very narrow canvas can get columns wider than it.
        val barW = ((w - (safeBarCount + 1) * gap) / safeBarCount).coerceAtLeast(1f)

        for (i in 0 until safeBarCount) {
            // Runs from 0 for the first column to 1 for the last. A single column gets 0, which
            // avoids 0 / 0.
            val frac = if (safeBarCount > 1) i.toFloat() / (safeBarCount - 1) else 0f

            val amp: Float =
                if (bars != null) {
                    // Missing entries read as 0, entries past the column count are ignored, and
                    // out-of-range input is clamped before gain.
                    val raw = (bars.getOrNull(i) ?: 0f).coerceIn(0f, 1f)
                    // With a gain of 2.2, raw 0.3 becomes 0.66, and any raw value at or above
                    // about 0.455 saturates at 1.
                    val target = (raw * GAIN).coerceIn(0f, 1f)
                    val current = smoothedBars[i]
                    // A rise is taken at once, while a fall only multiplies the held value by 0.85
                    // per draw. A column at 0.66 followed by silence shows 0.561, then 0.477, and
                    // drops under the silence threshold after 31 draws.
                    smoothedBars[i] =
                        if (target > current) target else current * DECAY_FACTOR
                    // A held value under 0.005 is displayed as the 0.03 floor, while the stored
                    // value keeps decaying. Values between 0.005 and 0.03 are shown unchanged.
                    if (smoothedBars[i] < SILENCE_THRESHOLD) MIN_BAR_HEIGHT_RATIO else smoothedBars[i]
                } else {
                    // The idle shape is a sine across the width scaled into 0.1..0.7, plus a ±0.06
                    // ripple, all multiplied by `breathe`. So it spans 0..0.76 and collapses to
                    // zero once per breathe cycle. In this branch `smoothedBars` is left
                    // untouched.
                    if (isActive) {
                        ((sin(frac * PI.toFloat() * 2f + breathe * PI.toFloat() * 2f) * 0.5f + 0.5f) * 0.6f +
                            0.1f + 0.3f * sin(frac * 12f + breathe * 8f) * 0.2f) * breathe
                    } else {
                        MIN_BAR_HEIGHT_RATIO
                    }
                }

            // Overwritten for every column on each pass. The style functions only read it.
            amplitudes[i] = amp
        }

        // `DOTS` is the one style that takes no hue shift. Its colors come from a fixed horizontal
        // gradient.
        when (currentStyle) {
            VisualizerStyle.BARS -> drawBars(amplitudes, gap, barW, h, hueShift)
            VisualizerStyle.MIRROR -> drawMirror(amplitudes, gap, barW, h, hueShift)
            VisualizerStyle.DOTS -> drawDots(amplitudes, gap, barW, h)
            VisualizerStyle.WAVE_3D -> draw3DWave(amplitudes, gap, barW, h, hueShift, breathe)
            VisualizerStyle.TICKS -> drawTicks(amplitudes, gap, barW, h, hueShift)
            VisualizerStyle.NEON_GLOW -> drawNeonGlow(amplitudes, gap, barW, h, hueShift)
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Style 1: Classic rainbow bars
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawBars(
    amplitudes: FloatArray,
    gap: Float,
    barW: Float,
    h: Float,
    hueShift: Float,
) {
    // Bars grow up from the bottom edge. Each gradient runs from full color at the bar top to 0.3
    // alpha at the base, so taller bars stretch the fade.
    amplitudes.forEachIndexed { i, amp ->
        val frac = if (amplitudes.size > 1) i.toFloat() / (amplitudes.size - 1) else 0f
        val x = gap + i * (barW + gap)
        val barH = amp * h

        val baseColor = getRainbowColor(frac, hueShift)
        val barBrush = Brush.verticalGradient(
            colors = listOf(baseColor, baseColor.copy(alpha = 0.3f)),
            startY = h - barH,
            endY = h,
        )
        drawRect(
            brush = barBrush,
            topLeft = Offset(x, h - barH),
            size = Size(barW, barH.coerceAtLeast(1f)),
        )
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Style 2: Mirror — bars from center with a reflection below
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawMirror(
    amplitudes: FloatArray,
    gap: Float,
    barW: Float,
    h: Float,
    hueShift: Float,
) {
    // Amplitudes scale against half the height, so amplitude 1 fills the upper half and the
    // reflection fills the lower half.
    val centerY = h / 2f
    amplitudes.forEachIndexed { i, amp ->
        val frac = if (amplitudes.size > 1) i.toFloat() / (amplitudes.size - 1) else 0f
        val x = gap + i * (barW + gap)
        // The 1 px floor keeps a silent column visible as a line at the center.
        val halfH = (amp * centerY).coerceAtLeast(1f)

        val baseColor = getRainbowColor(frac, hueShift)
        val barBrush = Brush.verticalGradient(
            colors = listOf(baseColor, baseColor.copy(alpha = 0.4f)),
            startY = centerY - halfH,
            endY = centerY,
        )
        // Upper half
        drawRect(
            brush = barBrush,
            topLeft = Offset(x, centerY - halfH),
            size = Size(barW, halfH),
        )
        // Lower reflection (glow)
        val reflSpread = barW * 0.8f
        // A faint halo 0.8 × barW wider than the bar, centered on it, extends from the center line
        // down past the reflection.
        drawRoundRect(
            color = baseColor.copy(alpha = 0.04f),
            topLeft = Offset(x - reflSpread / 2f, centerY),
            size = Size(barW + reflSpread, halfH + reflSpread / 2f),
            cornerRadius = CornerRadius(barW / 2f),
        )
        // Reflected bar
        val reflBrush = Brush.verticalGradient(
            colors = listOf(baseColor.copy(alpha = 0.25f), baseColor.copy(alpha = 0f)),
            startY = centerY,
            endY = centerY + halfH,
        )
        // Same size as the upper bar but fading from 0.25 alpha to transparent downward.
        drawRect(
            brush = reflBrush,
            topLeft = Offset(x, centerY),
            size = Size(barW, halfH),
        )
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Style 3: Dots — gradient dots on faint stems
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawDots(
    amplitudes: FloatArray,
    gap: Float,
    barW: Float,
    h: Float,
) {
    // A radius of half the bar width makes each dot exactly as wide as its column.
    val radius = barW / 2f
    // One gradient spans the whole canvas width, so a dot's color depends only on its x position,
    // not on its amplitude or on time.
    val dotBrush = Brush.horizontalGradient(
        colors = listOf(BarColorTop, BarColorMid, BarColorLow),
        startX = 0f,
        endX = size.width,
    )

    amplitudes.forEachIndexed { i, amp ->
        val x = gap + i * (barW + gap) + radius
        val y = h - amp * h

        // A 2 px stem centered under the dot runs from the dot's center to the bottom at 0.3
        // alpha. It is drawn first so the dot covers its top.
        drawRect(
            brush = dotBrush,
            topLeft = Offset(x - 1f, y),
            size = Size(2f, h - y),
            alpha = 0.3f,
        )
        drawCircle(
            brush = dotBrush,
            radius = radius,
            center = Offset(x, y),
        )
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Style 4: 3D Wave — multiple stacked sine waves with parallax depth
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.draw3DWave(
    amplitudes: FloatArray,
    gap: Float,
    barW: Float,
    h: Float,
    hueShift: Float,
    breathe: Float,
) {
    // Each layer is one polyline through every column, raised 3.5 px more than the last. Alpha
    // rises from 0.2 at layer 0 to about 0.87 at layer 5, so the later, higher lines draw on top
    // and are brighter.
    val layers = 6
    val strokeW = (barW * 0.45f).coerceAtLeast(1f)
    val baseBrush = Brush.horizontalGradient(
        colors = listOf(BarColorTop, BarColorMid, BarColorLow),
        startX = 0f,
        endX = size.width,
    )

    for (layer in 0 until layers) {
        val layerOffset = layer * 3.5f
        val alpha = 0.2f + (layer.toFloat() / layers) * 0.8f

        val path = Path()
        amplitudes.forEachIndexed { i, amp ->
            val frac = if (amplitudes.size > 1) i.toFloat() / (amplitudes.size - 1) else 0f
            val phase = frac * 2f * PI.toFloat()
            val waveOffset =
                sin(phase + breathe * 2f * PI.toFloat() + layer * 0.7f) * 0.12f
            // Clamping to 0.04..1 keeps the line off the bottom edge. For example, amplitude 0.03
            // with an offset of −0.12 gives −0.09, which becomes 0.04.
            val shiftedAmp = (amp + waveOffset).coerceIn(0.04f, 1f)

            val x = gap + i * (barW + gap) + barW / 2f
            val y = h - shiftedAmp * h - layerOffset

            // Only the first column starts a new subpath. Every later column connects to the
            // previous one.
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        drawPath(
            path = path,
            brush = baseBrush,
            alpha = alpha,
            style = Stroke(width = strokeW, cap = StrokeCap.Round),
        )
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Style 5: Ticks / segments — vertical VU-levels per column
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawTicks(
    amplitudes: FloatArray,
    gap: Float,
    barW: Float,
    h: Float,
    hueShift: Float,
) {
    // Tick and gap sizes follow the bar width, with 2 px and 1 px floors so tiny columns still
    // show separated segments.
    val tickH = (barW * 0.9f).coerceAtLeast(2f)
    val tickGap = (barW * 0.4f).coerceAtLeast(1f)
    // Counts how many tick-plus-gap steps fit, where the last tick needs no gap, hence the extra
    // `tickGap` on top. For h = 100 px and barW = 3.96: (100 + 1.584) / (3.564 + 1.584) ≈ 19.7,
    // giving 19 ticks.
    val ticksPerColumn = ((h + tickGap) / (tickH + tickGap)).toInt().coerceAtLeast(1)
    // The column is widened to 1.4 × barW but capped at 1 px less than a full slot so neighbors
    // never touch. With barW 3.96 and gap 2 the cap wins: 4.96.
    val colW = (barW * 1.4f).coerceAtMost(gap + barW - 1f)

    amplitudes.forEachIndexed { i, amp ->
        val frac = if (amplitudes.size > 1) i.toFloat() / (amplitudes.size - 1) else 0f
        val cx = gap + i * (barW + gap) + barW / 2f
        val x = cx - colW / 2f

        // Floors ticks × amp, but forces at least one lit tick once amp reaches the 0.03 floor. So
        // 19 × 0.03 = 0.57 still lights one tick, and 0.5 lights 9.
        val litCount = (ticksPerColumn * amp).toInt().coerceAtLeast(if (amp >= MIN_BAR_HEIGHT_RATIO) 1 else 0)

        for (t in 0 until ticksPerColumn) {
            // Tick t counts up from the bottom edge.
            val tickY = h - t * (tickH + tickGap) - tickH
            val isLit = t < litCount
            // Lit ticks dim from full alpha at the bottom toward 0.4 near the top of the lit run.
            // With 9 lit ticks the top one gets about 0.47. Unlit ticks stay faintly visible at
            // 0.12.
            val intensity = if (!isLit) 0.12f else if (litCount > 0) {
                1f - (t.toFloat() / litCount) * 0.6f
            } else 1f

            val color = tickColor(hueShift, h, frac, tickY)
            drawRect(
                color = color.copy(alpha = intensity),
                topLeft = Offset(x, tickY),
                size = Size(colW, tickH),
            )
        }
    }
}

/**
 * Darkens the column's rainbow color linearly with height: a tick at the bottom keeps almost full
 * brightness, and one at the top drops to half. The result is opaque, and the caller then sets
 * alpha through `copy`.
 */
private fun tickColor(hueShift: Float, h: Float, fracX: Float, y: Float): Color {
    val baseColor = getRainbowColor(fracX, hueShift)
    val yFrac = (h - y) / h
    return Color(
        red = baseColor.red * (1f - yFrac * 0.5f),
        green = baseColor.green * (1f - yFrac * 0.5f),
        blue = baseColor.blue * (1f - yFrac * 0.5f),
    )
}

// ──────────────────────────────────────────────────────────────────────────────
// Style 6: Neon Glow — per-bar glow halos + bright center tubes
// ──────────────────────────────────────────────────────────────────────────────

private fun DrawScope.drawNeonGlow(
    amplitudes: FloatArray,
    gap: Float,
    barW: Float,
    h: Float,
    hueShift: Float,
) {
    // The 2 px floor keeps silent columns visible as a short glowing stub.
    amplitudes.forEachIndexed { i, amp ->
        val frac = if (amplitudes.size > 1) i.toFloat() / (amplitudes.size - 1) else 0f
        val x = gap + i * (barW + gap)
        val barH = (amp * h).coerceAtLeast(2f)

        val baseColor = getRainbowColor(frac, hueShift)
        val topY = h - barH
        val corner = barW / 2f

        // Glow layers — soft expanding halos (outer → inner)
        val glowLayers = 5
        // Draws five halos from widest (4.4 × barW, alpha 0.14) to narrowest (1.2 × barW, alpha
        // 0.04). The narrower halos land on top, so opacity builds toward the bar. Each halo
        // extends equally above the bar top and below the bottom edge.
        for (layer in glowLayers downTo 1) {
            val spread = barW * (0.4f + layer * 0.8f)
            val alpha = 0.015f + layer * 0.025f
            drawRoundRect(
                color = baseColor.copy(alpha = alpha),
                topLeft = Offset(x - (spread - barW) / 2f, topY - (spread - barW) / 2f),
                size = Size(spread, barH + spread - barW),
                cornerRadius = CornerRadius(spread / 2f),
            )
        }

        // The actual bar body
        drawRoundRect(
            color = baseColor,
            topLeft = Offset(x, topY),
            size = Size(barW, barH),
            cornerRadius = CornerRadius(corner),
        )

        // Bright white core line up the center
        val coreW = (barW * 0.25f).coerceAtLeast(1f)
        // The core is inset 1 px from the top and 2 px shorter than the bar, so the bar's color
        // shows at both ends.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.65f),
            topLeft = Offset(x + (barW - coreW) / 2f, topY + 1f),
            size = Size(coreW, (barH - 2f).coerceAtLeast(1f)),
            cornerRadius = CornerRadius(coreW / 2f),
        )

        // Faint reflection starting at the bar base
        val edgeH = (barH * 0.25f).coerceAtLeast(1f)
        // Starts exactly at the bottom edge, y = h, and extends a quarter of the bar height below
        // it.
        drawRoundRect(
            color = baseColor.copy(alpha = 0.10f),
            topLeft = Offset(x, h),
            size = Size(barW, edgeH),
            cornerRadius = CornerRadius(corner),
        )
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Shared rainbow color
// ──────────────────────────────────────────────────────────────────────────────

private fun getRainbowColor(frac: Float, hueShift: Float): Color {
    // Maps the column position plus the hue shift onto one turn of 0..1. For example, frac 0.5
    // with a shift of 300 gives (180 + 300) % 360 = 120, which is 0.333. Both terms are
    // non-negative, so the remainder never goes negative.
    val cycle = ((frac * 360f + hueShift) % 360f) / 360f
    // There are three blend segments: Low→Mid, Mid→Top, then Top back to Low. Because the last
    // segment returns to the first color, the hue wraps without a jump. The 0.333 example falls
    // just into the second segment, about 1% past Mid.
    return when {
        cycle < 0.33f -> androidx.compose.ui.graphics.lerp(
            BarColorLow, BarColorMid, cycle / 0.33f,
        )
        cycle < 0.66f -> androidx.compose.ui.graphics.lerp(
            BarColorMid, BarColorTop, (cycle - 0.33f) / 0.33f,
        )
        else -> androidx.compose.ui.graphics.lerp(
            BarColorTop, BarColorLow, (cycle - 0.66f) / 0.34f,
        )
    }
}
