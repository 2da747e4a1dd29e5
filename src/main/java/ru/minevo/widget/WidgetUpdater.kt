package ru.minevo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.RemoteViews
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.minevo.R
import ru.minevo.core.model.PlaybackState
import ru.minevo.data.ArtworkDecoder
import ru.minevo.ui.player.PlaybackController
import ru.minevo.ui.player.PlaybackControllerEntryPoint

/**
 * Keeps the home-screen widgets in sync with [PlaybackState].
 *
 * One collector on `PlaybackController.state`, launched once via [start]:
 * - a change of track or play/pause → **full** render through
 *   `AppWidgetManager.updateAppWidget`;
 * - otherwise, while playing → **progress-only** pass, throttled to at most
 *   one partial update per second, via `partiallyUpdateAppWidget`.
 *
 * [refreshNow] requests an immediate full render.
 */
object WidgetUpdater {

    private var job: Job? = null

    /** Render requests coalesce here: buffer of one, oldest dropped on overflow. */
    internal val refreshFlow = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Serializes [renderAll] between the state collector and refresh requests. */
    private val renderMutex = Mutex()

    /** Last full-render key; change → full pass, unchanged + PLAYING → progress-only pass. */
    @Volatile
    private var lastKey: RenderKey? = null

    @Volatile
    private var lastProgressEmitMs: Long = 0L

    /** Last decoded cover and the URI it was decoded from; re-decoding is skipped while the URI stays the same. */
    @Volatile
    private var cachedArt: Bitmap? = null

    @Volatile
    private var cachedArtUri: Uri? = null

    fun start(parentScope: CoroutineScope, context: Context) {
        // Repeated calls are no-ops while the collector runs; after stop a new job is launched.
        if (job?.isActive == true) return
        job = parentScope.launch {
            val controller = EntryPointAccessors.fromApplication(
                context.applicationContext,
                PlaybackControllerEntryPoint::class.java,
            ).playbackController()
            // Render loop: conflated refresh requests, each turned into a full render.
            launch {
                // conflate() collapses requests that arrive while a render is running into one
                // extra pass after it, so a burst of refreshNow calls costs at most two renders.
                refreshFlow.conflate().collect {
                    renderAll(context.applicationContext)
                }
            }
            // State fan-out: full or progress-only update for every emission.
            controller.state.collect { state ->
                updateFromState(context.applicationContext, state)
            }
        }
    }

    /** Trigger an immediate render pass through the render loop. */
    fun refreshNow(context: Context) {
        // tryEmit never suspends and, with DROP_OLDEST, never fails; with no collector yet, as
        // before start, the request is simply dropped.
        refreshFlow.tryEmit(Unit)
    }

    fun stop() {
        job?.cancel()
        job = null
        // Cleared so the first state after a restart always triggers a full render.
        lastKey = null
    }

    /**
     * Reaction to state: full [renderAll] when the render key changes,
     * progress-only pass at most once per second otherwise while PLAYING.
     */
    internal suspend fun updateFromState(context: Context, state: PlaybackState) {
        // Track id, play state, title, artist, icyTitle and artwork form the key; position changes
        // alone never cause a full pass.
        val track = state.currentTrack
        val key = RenderKey(track?.id, state.isPlaying, track?.title, track?.artist, state.icyTitle, track?.artworkUri)
        val fullRender = key != lastKey
        lastKey = key
        if (fullRender) {
            renderAll(context)
            // A full pass resets the throttle, so the next progress update goes out immediately.
            lastProgressEmitMs = 0L
            return
        }
        // Progress-only path (1 Hz). When paused, do nothing.
        if (!state.isPlaying) return
        val now = System.currentTimeMillis()
        // With the last emit at 9_800 ms, a state at 10_400 ms is skipped (600 ms elapsed) and one
        // at 10_800 ms goes out.
        if (now - lastProgressEmitMs < 1_000L) return
        lastProgressEmitMs = now
        emitProgress(context, state)
    }

    /**
     * Full render pass: all instances, or only [widgetIds] if non-null.
     * Cover is loaded on the IO dispatcher through the [loadArt] cache.
     * Guarded by [renderMutex] so that concurrent full renders do not overlap.
     */
    suspend fun renderAll(context: Context, widgetIds: IntArray? = null) {
        // The refresh loop and the state collector run as separate coroutines, so both can reach
        // here at once; the lock also keeps loadArt's two cache fields consistent.
        renderMutex.withLock {
            // Nothing to render without a controller or its state.
            val state = controller(context)?.state?.value ?: return
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = widgetIds ?: MinevoWidgetProvider.widgetIds(context)
            if (ids.isEmpty()) return
            // Decoding runs on IO so the calling dispatcher is not blocked.
            val art = withContext(Dispatchers.IO) { loadArt(context, state) }
            val views = MinevoWidgetProvider.baseViews(context)
            bindState(context, views, state, art)
            manager.updateAppWidget(ids, views)
        }
    }

    /** Partial update of just the progress bar for all instances. */
    private fun emitProgress(context: Context, state: PlaybackState) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val ids = MinevoWidgetProvider.widgetIds(context)
        if (ids.isEmpty()) return
        // Holds only the progress bar; partiallyUpdateAppWidget merges it into the existing views
        // and leaves texts, cover and icons untouched.
        val views = RemoteViews(context.packageName, R.layout.widget_minevo)
        setProgressInternal(views, state)
        manager.partiallyUpdateAppWidget(ids, views)
    }

    /** Binds texts, cover, play/pause icon and progress on a full pass. */
    private fun bindState(context: Context, views: RemoteViews, state: PlaybackState, art: Bitmap?) {
        val track = state.currentTrack
        val icy = state.icyTitle
        if (track == null) {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_no_media))
            views.setTextViewText(R.id.widget_artist, "")
        } else {
            views.setTextViewText(R.id.widget_title, track.title)
            // icyTitle replaces the artist row for live broadcasts.
            views.setTextViewText(R.id.widget_artist, icy ?: track.artist)
        }
        if (art != null) {
            views.setImageViewBitmap(R.id.widget_art, art)
        } else {
            views.setImageViewResource(R.id.widget_art, R.drawable.ic_music_note)
        }
        views.setImageViewResource(
            R.id.widget_btn_play,
            if (state.isPlaying) R.drawable.widget_ic_pause else R.drawable.widget_ic_play,
        )
        setProgressInternal(views, state)
    }

    /** Update of R.id.widget_progress; used in both full and partial passes. */
    private fun setProgressInternal(views: RemoteViews, state: PlaybackState) {
        // Unknown duration (<= 0) falls back to a max of 1000 ms.
        val max = if (state.durationMs > 0) state.durationMs.coerceAtLeast(1) else 1_000L
        // With durationMs 0 the max is 1000 and a position of 5000 clamps to a full bar; with
        // durationMs 200_000 a position of 250_000 clamps to 200_000.
        views.setProgressBar(
            R.id.widget_progress,
            max.toInt().coerceAtLeast(1),
            state.positionMs.coerceIn(0, max).toInt(),
            /* indeterminate = */ false,
        )
    }

    /**
     * Cached art decode: a new artworkUri is decoded again,
     * the same one returns the cached bitmap; no URI clears the cache.
     */
    internal fun loadArt(context: Context, state: PlaybackState): Bitmap? {
        val uri = state.currentTrack?.artworkUri
        if (uri == null) {
            cachedArt = null
            cachedArtUri = null
            return null
        }
        // A decode that returned null is cached too and is not retried until the URI changes.
        if (uri == cachedArtUri) return cachedArt
        val bmp = ArtworkDecoder.decode(context, uri, REQ_ART_PX)
        cachedArt = bmp
        cachedArtUri = uri
        return bmp
    }

    /** Controller lookup via Hilt EntryPoint; any exception yields null. */
    private fun controller(context: Context): PlaybackController? = try {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            PlaybackControllerEntryPoint::class.java,
        ).playbackController()
    } catch (e: Exception) {
        null
    }

    /** Full render key: track identity, playing state and the texts and cover that a full pass shows. */
    private data class RenderKey(
        val trackId: String?,
        val isPlaying: Boolean,
        val title: String?,
        val artist: String?,
        val icyTitle: String?,
        val artworkUri: Uri?,
    )

    /** Requested cover size in px. */
    private const val REQ_ART_PX = 256
}
