package ru.minevo.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media.VolumeProviderCompat
import androidx.media.app.NotificationCompat.MediaStyle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.minevo.MainActivity
import ru.minevo.R
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.model.PlaybackState
import ru.minevo.core.model.Track
import ru.minevo.data.ArtworkDecoder
import ru.minevo.ui.player.PlaybackController
import ru.minevo.widget.WidgetUpdater

/**
 * The playback engine, hosted in a foreground service.
 *
 * A [MediaSessionCompat] gives the system a media session, and a receiver handles the
 * notification's transport buttons. When audio is routed to a USB DAC, the session's playback is
 * shifted to "remote" with a volume provider so the volume controls drive the player volume.
 */
@AndroidEntryPoint
class MinevoService : Hilt_MinevoService() {

    @Inject lateinit var controller: PlaybackController

    private var session: MediaSessionCompat? = null
    private var receiverRegistered = false
    private var wakeLock: PowerManager.WakeLock? = null
    /** Last artwork URI that was decoded, and the bitmap itself — cached so we don't re-decode. */
    private var artworkSourceUri: Uri? = null
    private var artworkBitmap: Bitmap? = null

    /** Last (isUsb, percent) pushed to the media session, so it is only updated on change. */
    private var lastVolInfoUsb: Boolean? = null
    private var lastVolInfoPct: Int? = null

    /** Remote volume provider used while the output is a USB DAC; it reads and adjusts the player volume. */
    private var volumeProvider: VolumeProviderCompat? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        registerActionsReceiver()
        // Keep the home-screen widgets live from the engine (the app may be closed).
        WidgetUpdater.start(lifecycleScope, this)

        val s = MediaSessionCompat(this, "MinevoSession")
        s.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        // Only delivered when the session is remote (USB DAC). The system drives the steps; we
        // forward them to the player, guarded so the volume is never written when not on the DAC.
        volumeProvider = object : VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, MAX_VOLUME, MAX_VOLUME) {
            override fun onSetVolumeTo(volume: Int) {
                if (controller.state.value.audioOutputType == AudioOutputType.USB_DAC) {
                    // The absolute level from the system is scaled back to 0..1, so 500 becomes
                    // 0.5.
                    controller.setPlayerVolume(volume / MAX_VOLUME.toFloat())
                }
            }

            override fun onAdjustVolume(direction: Int) {
                if (controller.state.value.audioOutputType != AudioOutputType.USB_DAC) return
                // Any direction magnitude counts as one press. A direction of 0 leaves the volume
                // unchanged.
                val step = direction.coerceIn(-1, 1)
                if (step == 0) return
                // Each press moves the player volume by 1/VOLUME_STEPS, so 0.40 becomes 0.45 on a
                // raise.
                controller.setPlayerVolume(controller.state.value.playerVolume + step / VOLUME_STEPS)
            }
        }

        s.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() = setPlaying(true)
            override fun onPause() = setPlaying(false)
            override fun onSkipToNext() = controller.next()
            override fun onSkipToPrevious() = controller.previous()
            override fun onSeekTo(pos: Long) = controller.seekTo(pos)
        })
        // The session must be active to receive media buttons and transport controls.
        s.isActive = true
        session = s

        lifecycleScope.launch {
            var lastTrackId: String? = null
            var lastPlaying = false
            controller.state.collectLatest { state ->
                updateSession(state)
                // The notification changes only with the track / play state (not on every position tick).
                val id = state.currentTrack?.id
                // The notification is rebuilt only when the track id or the play flag changes.
                // Before the first change, the notification is the one posted from onStartCommand.
                if (id != lastTrackId || state.isPlaying != lastPlaying) {
                    lastTrackId = id
                    lastPlaying = state.isPlaying
                    updateNotification(state)
                }
                // Hold a wake lock only while audio plays: keeps playback running in the
                // background with the screen off and stops us pinning the CPU when paused/stopped.
                if (state.isPlaying) acquireWakeLock() else releaseWakeLock()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The foreground notification is posted on every start command. START_STICKY lets the
        // system recreate the service with a null intent, so the intent is never read.
        startForegroundCompat(buildNotification(controller.state.value))
        return START_STICKY
    }

    override fun onDestroy() {
        WidgetUpdater.stop()
        releaseWakeLock()
        // The flag is checked because unregistering a receiver that is not registered throws.
        if (receiverRegistered) {
            unregisterReceiver(actionsReceiver)
            receiverRegistered = false
        }
        session?.let {
            it.isActive = false
            it.release()
        }
        session = null
        super.onDestroy()
    }

    internal fun updateSession(state: PlaybackState) {
        val ps = when {
            state.isPlaying -> PlaybackStateCompat.STATE_PLAYING
            // A track that is loaded but not playing is reported as paused. No track at all is
            // reported as stopped.
            state.currentTrack != null -> PlaybackStateCompat.STATE_PAUSED
            else -> PlaybackStateCompat.STATE_STOPPED
        }
        // A fully stopped session reports position 0.
        val reportPosition = if (ps == PlaybackStateCompat.STATE_STOPPED) 0L else state.positionMs
        val builder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SEEK_TO,
            )
            .setState(ps, reportPosition, 1f)
        session?.setPlaybackState(builder.build())

        // Signal the output destination: on the DAC the session is remote so hardware keys and the
        // system slider go through the volume provider; otherwise the local music stream is used.
        val isUsb = state.audioOutputType == AudioOutputType.USB_DAC
        // Maps player volume 0..1 onto the provider's 0..MAX_VOLUME scale, for example 0.4567 *
        // 1000 = 456.7, which rounds to 457. The clamp keeps out-of-range player volumes inside
        // the provider's range.
        val pct = (state.playerVolume * MAX_VOLUME).roundToInt().coerceIn(0, MAX_VOLUME)
        // Both fields start null, so the first state always pushes local or remote playback. After
        // that, only a change of output or of whole-step volume touches the session.
        if (isUsb != lastVolInfoUsb || pct != lastVolInfoPct) {
            lastVolInfoUsb = isUsb
            lastVolInfoPct = pct
            if (isUsb) {
                // The current volume is set before switching to remote, so the system reads the
                // player's level rather than a stale one.
                volumeProvider?.currentVolume = pct
                session?.setPlaybackToRemote(volumeProvider)
            } else {
                // Back to the phone speaker — the system stream slider drives it.
                session?.setPlaybackToLocal(AudioManager.STREAM_MUSIC)
            }
        }

        state.currentTrack?.let { t ->
            val bitmap = resolveArtworkBitmap(t)
            val meta = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, t.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, t.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, t.album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, state.durationMs)
            // The same bitmap goes under both art keys.
            if (bitmap != null) meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
            if (bitmap != null) meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
            session?.setMetadata(meta.build())
        }
    }

    private fun buildNotification(state: PlaybackState): Notification {
        val bitmap = resolveArtworkBitmap(state.currentTrack)
        // The open-app intent always uses request code 0, so FLAG_UPDATE_CURRENT replaces any
        // earlier one.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(state.currentTrack?.title ?: getString(R.string.app_notification_default_title))
            .setContentText(state.currentTrack?.artist ?: "")
            .setContentIntent(openApp)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.app_notification_previous), pi(ACTION_PREV))
            .addAction(
                if (state.isPlaying) NotificationCompat.Action(0, getString(R.string.app_notification_pause), pi(ACTION_PAUSE))
                else NotificationCompat.Action(0, getString(R.string.app_notification_play), pi(ACTION_PLAY)),
            )
            .addAction(0, getString(R.string.app_notification_next), pi(ACTION_NEXT))
            .setStyle(
                MediaStyle()
                    .setMediaSession(session?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2),
            )
            .apply { if (bitmap != null) setLargeIcon(bitmap) }
            .build()
    }

    internal fun updateNotification(state: PlaybackState) {
        ContextCompat.getSystemService(this, NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(state))
    }

    /**
     * Each action gets its own request code. setPackage limits delivery to this app, whose
     * receiver is registered as not exported.
     */
    private fun pi(action: String): PendingIntent = PendingIntent.getBroadcast(
        this, action.hashCode(),
        Intent(action).setPackage(packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // ACTION_PAUSE maps to playPause through setPlaying, the same as ACTION_PLAY, rather than a full stop.
    private val actionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_PLAY -> setPlaying(true)
                ACTION_PAUSE -> setPlaying(false)
                ACTION_NEXT -> controller.next()
                ACTION_PREV -> controller.previous()
            }
        }
    }

    /** Play and pause requests toggle only when the current play state differs from the request. */
    private fun setPlaying(play: Boolean) {
        if (controller.state.value.isPlaying != play) controller.playPause()
    }

    private fun registerActionsReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_PLAY)
            addAction(ACTION_PAUSE)
            addAction(ACTION_NEXT)
            addAction(ACTION_PREV)
        }
        ContextCompat.registerReceiver(this, actionsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun ensureChannel() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.app_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.app_notification_channel_description)
            setShowBadge(false)
        }
        ContextCompat.getSystemService(this, NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    /**
     * From Android Q the media-playback service type is passed to startForeground.
     */
    private fun startForegroundCompat(notif: Notification) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("InlinedApi")
            startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }

    /** Hold a partial wake lock so background playback keeps decoding with the screen off. */
    internal fun acquireWakeLock() {
        // Wake locks are reference counted by default, so acquire is skipped while the lock is
        // held. That keeps a single release enough to free it.
        if (wakeLock?.isHeld == true) return
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Minevo:AudioPlayback")
        }
        wakeLock?.acquire()
    }

    internal fun releaseWakeLock() {
        // Release only runs while the lock is held, because releasing an unheld lock throws.
        if (wakeLock?.isHeld == true) wakeLock?.release()
    }

    private fun loadArtworkBitmap(uri: Uri): Bitmap? =
        ArtworkDecoder.decode(this, uri, NOTIFICATION_ART_PX)

    /**
     * The artwork bitmap for [track], decoded only when the artwork URI changes, so repeated
     * state updates for the same track reuse the cached bitmap instead of re-decoding.
     */
    private fun resolveArtworkBitmap(track: Track?): Bitmap? {
        val uri = track?.artworkUri
        // The cache starts at a null URI, so a track without artwork returns null without
        // decoding. A null result from a failed decode is also cached for that URI and is not
        // retried.
        if (uri == artworkSourceUri) return artworkBitmap
        artworkSourceUri = uri
        artworkBitmap = uri?.let(::loadArtworkBitmap)
        return artworkBitmap
    }

    companion object {
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1
        /**
         * Target size in pixels for the decoded notification and session artwork.
         */
        private const val NOTIFICATION_ART_PX = 256
        const val ACTION_PLAY = "ru.minevo.PLAY"
        const val ACTION_PAUSE = "ru.minevo.PAUSE"
        const val ACTION_NEXT = "ru.minevo.NEXT"
        const val ACTION_PREV = "ru.minevo.PREV"

        /** Number of discrete remote volume steps we expose to the system. */
        private const val MAX_VOLUME = 1000

        /** Number of volume-key presses across the full player-volume range (0.05 per press). */
        private const val VOLUME_STEPS = 20f
    }
}
