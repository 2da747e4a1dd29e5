/*
 * Bridges the Google Cast session framework to app-level callbacks and remote audio playback. Call
 * setListeners before startSessionListener so the callbacks are in place when session events
 * arrive. Session start or resume stores the CastSession and moves the status callback onto its
 * RemoteMediaClient. Session end clears both fields and notifies the app. The shared session and
 * remoteClient fields decide whether isConnected, loadAndPlay and the transport controls reach a
 * device or silently do nothing.
 */
package ru.minevo.data.casting

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.minevo.core.model.CastingDevice

/**
 * Thin wrapper over [CastSession]'s [RemoteMediaClient].
 *
 * - Loads a URL directly into a [MediaInfo] pointing at it.
 * - Listens to [RemoteMediaClient.Callback] for media-status updates
 *   (specifically [MediaStatus.IDLE_REASON_FINISHED], which is the native
 *   "track ended" signal).
 * - Tracks [CastSession] lifecycle through a private
 *   [SessionManagerListener] that is registered in [startSessionListener].
 */
class CastPlayer(private val context: Context) {

    /**
     * If getSharedInstance throws, this stays null, and every use below is null-safe, so listener
     * registration and disconnect become no-ops.
     */
    private val castContext: CastContext? by lazy {
        try {
            CastContext.getSharedInstance(context)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The session and remoteClient fields are set together on start or resume and cleared together
     * on end; isConnected requires both.
     */
    private var session: CastSession? = null
    private var remoteClient: RemoteMediaClient? = null

    // lifecycle callbacks (wired through setListeners)
    private var onSessionStarted: ((CastingDevice) -> Unit)? = null
    private var onSessionEnded: (() -> Unit)? = null
    private var onTrackEnded: (() -> Unit)? = null

    private val sessionListener = object : SessionManagerListener<Session> {
        override fun onSessionStarting(s: Session) {}

        override fun onSessionStarted(s: Session, sessionId: String) {
            val cs = s as? CastSession ?: return
            Log.i(TAG, "session started: $sessionId")
            session = cs
            // Falls back to the session id when the cast device or its id is missing, so the
            // GoogleCast device always gets a non-null id.
            val deviceId = cs.castDevice?.deviceId ?: sessionId
            val name = cs.castDevice?.friendlyName ?: "Chromecast"
            val model = cs.castDevice?.modelName
            val castingDevice = CastingDevice.GoogleCast(
                deviceId,
                name,
                model,
            )
            // The client is attached first, so inside the onStarted callback isConnected() is
            // true and loadAndPlay reaches the new session.
            attachMediaStatusListener(cs)
            onSessionStarted?.invoke(castingDevice)
        }

        override fun onSessionStartFailed(s: Session, error: Int) {
            Log.w(TAG, "session start failed: error=$error")
        }

        override fun onSessionEnding(s: Session) {}

        override fun onSessionEnded(s: Session, error: Int) {
            Log.i(TAG, "session ended: error=$error")
            // Unregistering is wrapped so that a failure there cannot skip clearing state or
            // notifying onSessionEnded.
            remoteClient?.let {
                runCatching { it.unregisterCallback(mediaStatusListener) }
            }
            session = null
            remoteClient = null
            onSessionEnded?.invoke()
        }

        override fun onSessionResuming(s: Session, sessionId: String) {}

        // Unlike a fresh start, a resume only rebinds the status callback and does not invoke
        // onSessionStarted.
        override fun onSessionResumed(s: Session, wasSuspended: Boolean) {
            val cs = s as? CastSession ?: return
            Log.i(TAG, "session resumed")
            session = cs
            attachMediaStatusListener(cs)
        }

        override fun onSessionResumeFailed(s: Session, error: Int) {}
        override fun onSessionSuspended(s: Session, reason: Int) {}
    }

    private val mediaStatusListener = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            // Reads the current remoteClient field rather than the client that raised the event,
            // so updates arriving after session end are dropped.
            val client = remoteClient ?: return
            val status = client.mediaStatus ?: return
            // Both conditions must hold: an IDLE state with any other idle reason does not count
            // as a finished track.
            if (
                status.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                status.idleReason == MediaStatus.IDLE_REASON_FINISHED
            ) {
                Log.i(TAG, "media finished (idleReason=FINISHED)")
                onTrackEnded?.invoke()
            }
        }
    }

    fun setListeners(
        onStarted: (CastingDevice) -> Unit,
        onEnded: () -> Unit,
        onTrackEnded: () -> Unit,
    ) {
        this.onSessionStarted = onStarted
        this.onSessionEnded = onEnded
        this.onTrackEnded = onTrackEnded
    }

    fun startSessionListener() {
        castContext?.sessionManager?.addSessionManagerListener(sessionListener)
    }

    fun stopSessionListener() {
        castContext?.sessionManager?.removeSessionManagerListener(sessionListener)
    }

    /**
     * Load [url] into [remoteClient] with audio metadata and start playback
     * if [autoPlay] is set. Returns `true` on success, `false` if there is
     * no remote client or the load failed.
     */
    suspend fun loadAndPlay(
        url: String,
        title: String,
        artist: String? = null,
        album: String? = null,
        artworkUrl: String? = null,
        autoPlay: Boolean = true,
        contentType: String = "audio/wav",
    ): Boolean {
        // Without an attached client, the method returns false at once and never suspends.
        val client = remoteClient ?: return false

        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            // Artist and album are skipped when null or blank, while the artwork URL is only
            // checked for null before being parsed.
            if (!artist.isNullOrBlank()) putString(MediaMetadata.KEY_ARTIST, artist)
            if (!album.isNullOrBlank()) putString(MediaMetadata.KEY_ALBUM_TITLE, album)
            if (artworkUrl != null) {
                addImage(WebImage(Uri.parse(artworkUrl)))
            }
        }
        val mediaInfo = MediaInfo.Builder(url)
            .setContentType(contentType)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata)
            .build()

        // Suspends until the load's result callback resumes the coroutine exactly once, with true
        // for a successful load or false for a failed one.
        return suspendCancellableCoroutine { cont ->
            val request = client.load(mediaInfo)
            request.setResultCallback { result ->
                if (result.status.isSuccess) {
                    // Success returns true even when autoPlay is false; play is also skipped if
                    // the caller cancelled while the load was in flight.
                    if (autoPlay && !cont.isCancelled) client.play()
                    cont.resume(true)
                } else {
                    cont.resume(false)
                }
            }
            // Cancelling the coroutine also cancels the pending load request.
            cont.invokeOnCancellation { request.cancel() }
        }
    }

    fun getPosition(): Long? {
        val client = remoteClient ?: return null
        // Any exception from reading the stream position is turned into null, the same result as
        // having no client.
        return runCatching { client.approximateStreamPosition }.getOrNull()
    }

    fun play() {
        remoteClient?.play()
    }

    fun pause() {
        remoteClient?.pause()
    }

    fun stop() {
        remoteClient?.stop()
    }

    fun seek(positionMs: Long) {
        remoteClient?.seek(positionMs)
    }

    fun isConnected(): Boolean = session != null && remoteClient != null

    /**
     * Passing true to endCurrentSession also stops casting on the receiver; the local fields are
     * cleared later by onSessionEnded, not here.
     */
    fun disconnect() {
        remoteClient?.stop()
        castContext?.sessionManager?.endCurrentSession(true)
    }

    private fun attachMediaStatusListener(castSession: CastSession) {
        // The callback is removed from the previous client before the field is replaced, so
        // repeated start or resume events never leave it registered twice.
        runCatching { remoteClient?.unregisterCallback(mediaStatusListener) }
        remoteClient = castSession.remoteMediaClient
        runCatching { remoteClient?.registerCallback(mediaStatusListener) }
    }

    companion object {
        private const val TAG = "CastPlayer"
    }
}
