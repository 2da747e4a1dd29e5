/*
 * Renders album artwork that switches, with a scale-and-fade transition, between a spinning vinyl
 * disc and the full cover fitted into a sizeDp square. VinylAlbumArt keeps the last known cover
 * aspect ratio above the transition and passes it to FullAlbumCover, which reports each measured
 * ratio back so a later switch can size the cover before the image has loaded. VinylDisc turns
 * isPlaying into an ever-growing rotation angle and, on pause, rewinds to the nearest whole turn;
 * VinylGrooves draws the rings under the label. Both modes call the same onToggleShowFullCover on
 * click, so the caller owns showFullCover.
 */
package ru.minevo.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.isActive
import ru.minevo.ui.R
import kotlin.ranges.coerceIn

/**
 * One full turn takes 16 seconds at constant speed; the spin loop in VinylDisc animates 360
 * degrees per iteration with this duration.
 */
private const val SpinDurationMs = 16_000

private val VinylColor = Color(0xFF1A1A1A)

private val GrooveColor = Color(0xFF2A2A2A)

private val GoldColor = Color(0xFFD4AF37)

private const val CoverCornerRadiusDp = 20

/**
 * Upper bound for the pause rewind; the real duration scales with the leftover angle, so 180
 * degrees takes 300 ms.
 */
private const val ReturnDurationMs = 600

private const val CoverRevealDurationMs = 420

@Composable
fun VinylAlbumArt(
    artworkUri: String?,
    sizeDp: Int,
    isPlaying: Boolean,
    showFullCover: Boolean,
    onToggleShowFullCover: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val coverShape = RoundedCornerShape(CoverCornerRadiusDp.dp)
    // Keyed on artworkUri, so a new track starts with no ratio instead of reusing the previous
    // cover's proportions; living above AnimatedContent lets it survive switches between modes.
    var knownCoverAspectRatio by remember(artworkUri) { mutableStateOf<Float?>(null) }

    // The size modifier sits on the container, so both modes share one sizeDp square while the
    // entering and leaving content scale against each other.
    AnimatedContent(
        targetState = showFullCover,
        modifier =
            modifier
                .size(sizeDp.dp)
                .semantics { role = Role.Button },
        transitionSpec = {
            // showFullCover == true  →  vinyl вставляется В обложку (scale 0.82→1.0)
            // showFullCover == false →  обложка сливается В винил    (scale 1.0→0.82)
            if (targetState) {
                (scaleIn(
                    tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                    initialScale = 0.82f,
                ) +
                    fadeIn(
                        tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                        initialAlpha = 0f,
                    )) togetherWith
                    (scaleOut(
                        tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                        targetScale = 0.88f,
                    ) +
                        fadeOut(
                            tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                            targetAlpha = 0f,
                        )) using SizeTransform(clip = false)
            } else {
                (scaleIn(
                    tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                    initialScale = 0.88f,
                ) +
                    fadeIn(
                        tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                        initialAlpha = 0f,
                    )) togetherWith
                    (scaleOut(
                        tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                        targetScale = 0.82f,
                    ) +
                        fadeOut(
                            tween(CoverRevealDurationMs, easing = FastOutSlowInEasing),
                            targetAlpha = 0f,
                        )) using SizeTransform(clip = false)
            }
        },
        label = "VinylAlbumArt",
    ) { fullCoverMode ->
        if (fullCoverMode) {
            // The callback stores each measured ratio here, so the next time the cover is shown it
            // starts at the right proportions.
            FullAlbumCover(
                artworkUri = artworkUri,
                sizeDp = sizeDp,
                shape = coverShape,
                knownAspectRatio = knownCoverAspectRatio,
                onAspectRatioResolved = { knownCoverAspectRatio = it },
                onClick = onToggleShowFullCover,
            )
        } else {
            VinylDisc(
                artworkUri = artworkUri,
                sizeDp = sizeDp,
                isPlaying = isPlaying,
                onClick = onToggleShowFullCover,
            )
        }
    }
}

@Composable
private fun FullAlbumCover(
    artworkUri: String?,
    sizeDp: Int,
    shape: RoundedCornerShape,
    knownAspectRatio: Float?,
    onAspectRatioResolved: (Float) -> Unit,
    onClick: () -> Unit,
) {
    // A null artworkUri falls back to the bundled no_cover drawable, so the painter always has
    // something to load.
    val model =
        ImageRequest
            .Builder(LocalContext.current)
            .data(artworkUri ?: R.drawable.no_cover)
            .crossfade(true)
            .build()
    val painter = rememberAsyncImagePainter(model)
    // Before the image is loaded the intrinsic size is unspecified, its NaN sides fail the
    // greater-than-zero checks, and measuredRatio stays null.
    val intrinsic = painter.intrinsicSize
    // Clamped to 0.5..2, so a 3000x1000 banner is treated as 2:1 and at sizeDp 200 is drawn 200 by
    // 100.
    val measuredRatio =
        if (intrinsic.width > 0f && intrinsic.height > 0f) {
            (intrinsic.width / intrinsic.height).coerceIn(0.5f, 2f)
        } else {
            null
        }
    // Keyed on the ratio, so the callback runs once per distinct value and not on every
    // recomposition.
    LaunchedEffect(measuredRatio) {
        if (measuredRatio != null) {
            onAspectRatioResolved(measuredRatio)
        }
    }
    // Order of preference: the fresh measurement, then the ratio remembered from an earlier visit,
    // then a square.
    val aspectRatio = measuredRatio ?: knownAspectRatio ?: 1f
    // Remembered so that clickable keeps one source across recompositions; with indication null no
    // ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier =
            Modifier
                .size(sizeDp.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Fit: показываем обложку целиком (без кропа). При неизвестном/известном ratio размер рассчитываем так,
        // чтобы вписаться в квадрат size x size и не исказить пропорции.
        val ratioForSize = aspectRatio
        val w: Dp
        val h: Dp
        when {
            // The longer side fills the square: ratio 1.5 at 240 dp gives 240 by 160, and ratio
            // 0.75 gives 180 by 240.
            ratioForSize >= 1f -> {
                w = sizeDp.dp
                h = sizeDp.dp / ratioForSize
            }
            else -> {
                h = sizeDp.dp
                w = sizeDp.dp * ratioForSize
            }
        }

        val coverDescription = stringResource(R.string.album_art_cover_description)
        // The shadow is added only when the ratio is outside 0.98..1.02, that is, when the cover
        // is visibly not square; near-square covers are only clipped.
        val shadowAndClip =
            if (ratioForSize < 0.98f || ratioForSize > 1.02f) {
                Modifier
                    .shadow(elevation = 8.dp, shape = shape)
                    .clip(shape)
            } else {
                Modifier.clip(shape)
            }
        // The Image is already sized to the ratio, so Fit fills it without cropping; the gold
        // background shows behind the placeholder only when there is no artwork.
        Image(
            painter = painter,
            contentDescription = coverDescription,
            modifier =
                Modifier
                    .size(w, h)
                    .then(shadowAndClip)
                    .background(if (artworkUri == null) GoldColor else Color.Transparent),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun VinylDisc(
    artworkUri: String?,
    sizeDp: Int,
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    // Угол копится без modulo; `% 360f` берём только при отрисовке.
    val rotation = remember { Animatable(0f) }

    // The effect restarts on every change of isPlaying, and the old coroutine is cancelled, which
    // stops any spin or rewind in progress.
    LaunchedEffect(isPlaying) {
        if (!isPlaying) {
            // Пауза: плавно откатываем диск назад до ближайшего цельного оборота.
            // Благодаря этому обложка ВСЕГДА останавливается лицом к пользователю, а не повернутой
            // на произвольный угол.
            val remainder = (rotation.value % 360f + 360f) % 360f
            // The double modulo above maps any angle into 0..360: 725 gives 5 and -90 gives 270.
            // Zero means the disc is already upright, so nothing is animated.
            if (remainder != 0f) {
                // The rewind runs backwards by the remainder with duration remainder/360*600
                // clamped to 200..600 ms: 90 degrees gives 150, raised to 200 ms, and 270 degrees
                // gives 450 ms.
                rotation.animateTo(
                    targetValue = rotation.value - remainder,
                    animationSpec =
                        tween(
                            durationMillis =
                                (
                                    remainder / 360f *
                                        ReturnDurationMs
                                ).toInt().coerceIn(200, ReturnDurationMs),
                            easing = FastOutSlowInEasing,
                        ),
                )
            }
        } else {
            // Each pass adds one turn to the current value, so play resumed at 100 degrees goes on
            // to 460; the loop ends only when the effect is cancelled, and the angle grows without
            // bound because drawing takes % 360.
            while (isActive) {
                rotation.animateTo(
                    targetValue = rotation.value + 360f,
                    animationSpec = tween(durationMillis = SpinDurationMs, easing = LinearEasing),
                )
            }
        }
    }

    val interactionSource = remember { MutableInteractionSource() }

    // This outer circle, with its background and click target, stays still; only the inner layer
    // rotates.
    Box(
        modifier =
            Modifier
                .size(sizeDp.dp)
                .clip(CircleShape)
                .background(VinylColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Only this layer rotates, which carries the grooves and the label while the spindle drawn
        // later stays fixed.
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .graphicsLayer { rotationZ = rotation.value % 360f },
            contentAlignment = Alignment.TopStart,
        ) {
            VinylGrooves(modifier = Modifier.matchParentSize())
            // The label spans 60 percent of the diameter, 120 dp at sizeDp 200, which puts its
            // edge at 0.6 of the radius, just inside the gold ring and the first groove.
            val innerDiskDp = sizeDp * 0.6
            Box(
                modifier =
                    Modifier
                        .size(innerDiskDp.dp)
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(if (artworkUri == null) GoldColor else Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // Both branches use the same size, circular clip and crop and differ only in the
                // model; without artwork the gold background sits behind the placeholder.
                if (artworkUri != null) {
                    val coverDescription = stringResource(R.string.album_art_cover_description)
                    AsyncImage(
                        model = artworkUri,
                        contentDescription = coverDescription,
                        modifier =
                            Modifier
                                .size(innerDiskDp.dp)
                                .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    val coverDescription = stringResource(R.string.album_art_cover_description)
                    AsyncImage(
                        model = R.drawable.no_cover,
                        contentDescription = coverDescription,
                        modifier =
                            Modifier
                                .size(innerDiskDp.dp)
                                .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // Центральный шпиндель — не вращается вместе с диском.
        Canvas(modifier = Modifier.size((sizeDp * 0.05).dp)) {
            // The spindle is 5 percent of the disc, a 10 dp dot at sizeDp 200, drawn after the
            // rotating layer so it stays on top and still.
            drawCircle(color = Color.Black, radius = size.width / 2)
        }
    }
}

@Composable
private fun VinylGrooves(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val radius = size.minDimension / 2
        // Grooves start at 0.62 of the radius, just outside the label edge at 0.6.
        val innerGrooveStart = radius * 0.62f

        val grooveStrokePx = 1.dp.toPx()

        // Nine rings spread evenly from 0.62r to r at fractions 0, 1/8, up to 1; with r = 100 px
        // they sit at 62, 66.75 and so on up to 100.
        for (i in 0 until 9) {
            val fraction = i / 8f
            val grooveRadius = innerGrooveStart + (radius - innerGrooveStart) * fraction
            drawCircle(
                color = GrooveColor,
                radius = grooveRadius,
                center = center,
                style = Stroke(width = grooveStrokePx),
            )
        }

        // The gold ring at 0.605r lies between the label edge at 0.6r and the first groove at
        // 0.62r, framing the label.
        drawCircle(
            color = GoldColor,
            radius = radius * 0.605f,
            center = center,
            style = Stroke(width = grooveStrokePx),
        )
    }
}
