package ru.minevo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.minevo.R
import ru.minevo.ui.player.PlaybackControllerEntryPoint

/**
 * Home-screen widget. [WidgetUpdater] draws it; the prev/play/next buttons send explicit
 * broadcasts back to this receiver, which hands them to the player.
 */
class MinevoWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The receiver is kept alive until the render of the new instances is done.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                WidgetUpdater.renderAll(context.applicationContext, appWidgetIds)
            } finally {
                pending.finish()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        if (action != ACTION_PREV && action != ACTION_PLAY_PAUSE && action != ACTION_NEXT) return
        val controller = EntryPointAccessors.fromApplication(
            context.applicationContext,
            PlaybackControllerEntryPoint::class.java,
        ).playbackController()
        when (action) {
            ACTION_PREV -> controller.previous()
            ACTION_PLAY_PAUSE -> controller.playPause()
            ACTION_NEXT -> controller.next()
        }
    }

    companion object {
        const val ACTION_PREV = "ru.minevo.widget.PREV"
        const val ACTION_PLAY_PAUSE = "ru.minevo.widget.PLAY_PAUSE"
        const val ACTION_NEXT = "ru.minevo.widget.NEXT"

        /** Ids of every placed instance of this widget. */
        fun widgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                ?.getAppWidgetIds(ComponentName(context, MinevoWidgetProvider::class.java))
                ?: IntArray(0)

        /** The widget layout with its buttons wired; texts, cover and progress are bound later. */
        fun baseViews(context: Context): RemoteViews =
            RemoteViews(context.packageName, R.layout.widget_minevo).apply {
                setOnClickPendingIntent(R.id.widget_btn_prev, buttonIntent(context, ACTION_PREV))
                setOnClickPendingIntent(R.id.widget_btn_play, buttonIntent(context, ACTION_PLAY_PAUSE))
                setOnClickPendingIntent(R.id.widget_btn_next, buttonIntent(context, ACTION_NEXT))
            }

        /** Each button has its own request code, so the three intents stay distinct. */
        private fun buttonIntent(context: Context, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                action.hashCode(),
                Intent(context, MinevoWidgetProvider::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }
}
