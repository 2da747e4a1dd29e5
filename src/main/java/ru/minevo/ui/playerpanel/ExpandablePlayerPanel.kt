/*
 * Layers a bottom mini player bar and a full-screen Now Playing panel over the caller's content
 * inside one Box. The caller owns the expanded flag: this code only reads `expanded` and asks for
 * changes through onExpandedChange. A tap or an upward drag on the bar asks to open. Back, a
 * downward drag on the panel, or a pull-down that the panel's scrollable content leaves unused
 * asks to close. MiniPlayerBar collects the playback state flow for its progress strip, pulses its
 * background while playing, and forwards the transport buttons to the caller's callbacks.
 */
package ru.minevo.ui.playerpanel

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.zIndex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import ru.minevo.core.model.PlaybackState
import ru.minevo.ui.R
import ru.minevo.ui.components.AlbumArt
import ru.minevo.ui.nowplaying.NowPlayingScreen
import ru.minevo.ui.theme.LocalAppColors

/**
 * Global expandable player panel.
 *
 * Displays a compact mini-bar at the bottom of the screen (above the navigation bar).
 * Swiping up or tapping the bar slides a full-screen Now Playing panel in from the bottom
 * using [AnimatedVisibility] + [slideInVertically] / [slideOutVertically].
 *
 * The panel renders ON TOP of all other content inside the same Box.
 */
@Composable
fun ExpandablePlayerPanel(
    isPlaying: Boolean,
    trackTitle: String,
    trackArtist: String,
    artworkUri: String?,
    playbackState: Flow<PlaybackState>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Theme colors from the composition local; the panel takes its background from here.
    val c = LocalAppColors.current

    // Children stack in declaration order, and zIndex enforces the layering: panel at 2 over the
    // mini bar at 1 over the content at the default 0.
    Box(modifier = modifier.fillMaxSize()) {
        // ── Main app content ──────────────────────────────────────────────────
        content()

        // ── Back handler: intercept Back when panel is expanded ───────────────
        if (expanded) {
            // The handler is composed only while expanded, so when collapsed, Back falls through
            // to whatever handles it outside this composable; it requests a collapse instead of
            // changing state itself.
            BackHandler { onExpandedChange(false) }
        }

        // ── Expanded Now Playing panel ────────────────────────────────────────
        // Always full-screen, slides up from the bottom.
        AnimatedVisibility(
            visible = expanded,
            enter = slideInVertically(
                initialOffsetY = { it },
            ),
            exit = slideOutVertically(
                targetOffsetY = { it },
            ),
            modifier = Modifier
                .fillMaxSize()
                .zIndex(2f),
        ) {
            // Now Playing's scrolling column takes vertical drags first: the drag it leaves unused
            // (a pull down past its top) comes here and collapses the panel past the same distance.
            val collapsePx = with(LocalDensity.current) { 40.dp.toPx() }
            // AnimatedVisibility disposes its content after the exit finishes, so each expansion
            // builds a fresh connection with totalDrag at zero.
            val pullDown = remember {
                object : NestedScrollConnection {
                    /**
                     * Running sum of vertical scroll left over after the children scrolled.
                     * Positive y is downward, so pulls down add and pulls up subtract.
                     */
                    var totalDrag = 0f
                    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                        // Only finger-driven scroll counts; leftover from a fling animation is
                        // ignored. Example at density 1: the list is at its top and the user pulls
                        // down 50 px, so the child consumes 0, available.y is 50 and totalDrag
                        // becomes 50.
                        if (source == NestedScrollSource.UserInput) totalDrag += available.y
                        return Offset.Zero
                    }
                    /**
                     * The decision is taken here, after the fling phase that follows release, and
                     * the sum is cleared so the next gesture starts from zero.
                     */
                    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                        // With collapsePx = 40 at density 1, the 50 px pull from the example
                        // closes the panel, while a 30 px pull leaves it open.
                        if (totalDrag > collapsePx) onExpandedChange(false)
                        totalDrag = 0f
                        return Velocity.Zero
                    }
                }
            }
            // The nestedScroll sits on the panel's Box, making it the nested-scroll parent of
            // NowPlayingScreen's scrollables. The pointerInput handles drags that start on parts
            // with no scrolling child.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(c.background)
                    .nestedScroll(pullDown)
                    .pointerInput(Unit) {
                        // Swipe down from anywhere in the panel to collapse
                        var totalDrag = 0f
                        // The collapse is checked only when the drag ends, not during it. There is
                        // no onDragCancel, so a cancelled drag's sum stays until the next
                        // onDragStart clears it.
                        detectVerticalDragGestures(
                            onDragStart = { totalDrag = 0f },
                            onVerticalDrag = { _, delta -> totalDrag += delta },
                            onDragEnd = {
                                if (totalDrag > collapsePx) onExpandedChange(false)
                                totalDrag = 0f
                            },
                        )
                    },
            ) {
                // Wrapped by both the nested-scroll connection and the drag detector above, so
                // either path can collapse the panel.
                NowPlayingScreen()
            }
        }

        // ── Mini-player bar ───────────────────────────────────────────────────
        // Shown only while the panel is collapsed.
        if (!expanded) {
            // Pinned to the bottom edge and lifted above the system navigation bar by its inset
            // padding.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .zIndex(1f),
            ) {
                // Drag deltas are summed over each gesture, and a negative total means upward
                // movement. Once a gesture has moved more than 30 dp up, the panel opens.
                MiniPlayerBar(
                    isPlaying = isPlaying,
                    trackTitle = trackTitle,
                    trackArtist = trackArtist,
                    artworkUri = artworkUri,
                    playbackState = playbackState,
                    onPlayPause = onPlayPause,
                    onNext = onNext,
                    onPrevious = onPrevious,
                    onClick = { onExpandedChange(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp)
                        .pointerInput(Unit) {
                            // Swipe up on the mini bar to open the full panel
                            var totalDrag = 0f
                            // The threshold is checked on every delta, so opening happens
                            // mid-gesture without waiting for release. Example at density 2, where
                            // the limit is -60 px: deltas of -25, -25 and -15 sum to -65, and the
                            // third delta opens the panel. Calls may repeat until recomposition
                            // removes the bar.
                            detectVerticalDragGestures(
                                onDragStart = { totalDrag = 0f },
                                onVerticalDrag = { _, delta ->
                                    totalDrag += delta
                                    if (totalDrag < -30.dp.toPx()) onExpandedChange(true)
                                },
                            )
                        },
                )
            }
        }
    }
}

/**
 * Draws a 2 dp progress strip above a row holding artwork, title and artist, and previous,
 * play/pause and next buttons. A tap anywhere else on the row calls onClick.
 */
@Composable
private fun MiniPlayerBar(
    isPlaying: Boolean,
    trackTitle: String,
    trackArtist: String,
    artworkUri: String?,
    playbackState: Flow<PlaybackState>,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    // The "nothing playing" state is detected by comparing the title with this localized
    // placeholder text, not by any track field.
    val nothingPlaying = stringResource(R.string.player_panel_nothing_playing)
    // A real track whose title equals the placeholder text exactly would also get the placeholder
    // art.
    val hasTrack = trackTitle != nothingPlaying

    // Playback position drives the progress strip.
    val currentPlaybackState by playbackState.collectAsState(initial = PlaybackState())
    // Until the flow emits, the default PlaybackState() supplies these values.
    val positionMs = currentPlaybackState.positionMs
    val durationMs = currentPlaybackState.durationMs
    // Fraction of the track played. Example: 30000 ms of 120000 gives 0.25. A duration of zero or
    // less gives 0, and a position past the end is clamped to 1. The 200 ms tween smooths the
    // jumps between position updates.
    val progress by animateFloatAsState(
        targetValue = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
        animationSpec = tween(200),
        label = "progress",
    )

    // Pulse animation for the bar background
    val pulseAnim = remember { Animatable(0f) }
    // Keyed on isPlaying, so each change cancels the running loop. When paused, the new effect
    // does nothing and pulseAnim keeps the value it had when the animation was cancelled.
    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            // One full pulse takes 2400 ms, rising for 1200 ms and falling for 1200 ms, and
            // repeats until the key changes or the bar leaves composition.
            while (isActive) {
                pulseAnim.animateTo(1f, tween(1200))
                pulseAnim.animateTo(0f, tween(1200))
            }
        }
    }

    // The strip comes first so it sits on the bar's top edge.
    Column(modifier = modifier) {
        // ── Progress strip ────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(c.outline),
        ) {
            // The full-width bar is scaled horizontally in the graphics layer rather than resized,
            // so progress changes redraw without a new layout pass.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .graphicsLayer {
                        // Example: progress 0.25 draws the primary color over the left quarter,
                        // with the outline-colored track visible to its right.
                        scaleX = progress
                        // Pivot at the left edge, vertically centered, so the fill grows from the
                        // left instead of from the middle.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(c.primary),
            )
        }

        // ── Mini bar body ─────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Subtle pulse glow when playing
                    val glowAlpha = pulseAnim.value * 0.3f
                    // glowAlpha runs from 0 to 0.3 and is used as the blend fraction, so at the
                    // peak the color sits 30% of the way from surface to surfaceVariant. Reading
                    // pulseAnim.value in the draw phase redraws each frame without recomposing.
                    drawRect(
                        color = lerp(c.surface, c.surfaceVariant, glowAlpha),
                    )
                }
                .border(0.dp, c.outline),
        ) {
            // The click covers the whole row; the IconButtons inside take their own clicks, so
            // taps on them don't expand the panel.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Album art
                if (hasTrack) {
                    // Same 42 dp size and 6 dp corners as the placeholder below, so the layout
                    // doesn't shift when a track appears.
                    AlbumArt(artworkUri = artworkUri, sizeDp = 42, cornerRadius = 6)
                } else {
                    // Placeholder art: a note icon on a vertical gradient, shown when hasTrack is
                    // false.
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Brush.verticalGradient(listOf(c.surfaceVariant, c.background))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.MusicNote, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.slate500)
                    }
                }

                Spacer(Modifier.width(8.dp))

                // Track info
                Column(modifier = Modifier.weight(1f)) {
                    // Single line, ellipsized, so a long title can't push the buttons out of the
                    // row.
                    Text(
                        text = trackTitle,
                        color = c.onBackground,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Secondary line, ellipsized the same way, in a smaller and dimmer style.
                    Text(
                        text = trackArtist,
                        color = c.onSurfaceVariant,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Previous button; its 36 dp touch area is larger than the 20 dp icon.
                IconButton(onClick = onPrevious, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Rounded.SkipPrevious,
                        contentDescription = stringResource(R.string.player_panel_previous),
                        modifier = Modifier.size(20.dp),
                        tint = c.onSurfaceVariant,
                    )
                }
                // Background and tint fade over 300 ms when isPlaying flips: a filled primary
                // circle while playing, a container-colored one while paused.
                val miniBtnBg by animateColorAsState(
                    targetValue = if (isPlaying) c.primary else c.primaryContainer,
                    animationSpec = tween(300),
                    label = "miniPlayBg",
                )
                val miniBtnTint by animateColorAsState(
                    targetValue = if (isPlaying) c.onBackground else c.primary,
                    animationSpec = tween(300),
                    label = "miniPlayTint",
                )
                // The clipped Box draws the circular background at the same 28 dp as the
                // IconButton it wraps.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(miniBtnBg),
                    contentAlignment = Alignment.Center,
                ) {
                    IconButton(
                        onClick = onPlayPause,
                        modifier = Modifier.size(28.dp),
                    ) {
                        // Icon and spoken label both come from isPlaying: Pause while playing,
                        // Play otherwise.
                        Icon(
                            imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = stringResource(if (isPlaying) R.string.player_panel_pause else R.string.player_panel_play),
                            modifier = Modifier.size(18.dp),
                            tint = miniBtnTint,
                        )
                    }
                }
                // Next button, sized and tinted like the previous button.
                IconButton(onClick = onNext, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Rounded.SkipNext,
                        contentDescription = stringResource(R.string.player_panel_next),
                        modifier = Modifier.size(20.dp),
                        tint = c.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
