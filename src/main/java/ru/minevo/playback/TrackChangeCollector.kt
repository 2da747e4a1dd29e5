/*
 * Logs each change of the current track id against the shared Ref. Unless a session restore is
 * running, it then schedules a session save or clears the stored session, and refreshes the signal
 * path.
 */
package ru.minevo.playback

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.minevo.core.model.PlaybackState

/** Logs track changes, saves or clears the playback session and refreshes the signal path. */
@Suppress("LongParameterList")
internal class TrackChangeCollector(
    private val lastTrackId: Ref.ObjectRef<String?>,
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<PlaybackState> {
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override suspend fun emit(
        value: PlaybackState,
    ) {
        val id = value.currentTrack?.id
        if (id != lastTrackId.element) {
            lastTrackId.element = id
            val track = value.currentTrack
            if (track != null) {
                // A blank title falls back to the URI's last path segment, then to the track id.
                adapter.sessionEventLog.record("track: ${track.title.ifBlank { track.uri.lastPathSegment ?: track.id }}")
            } else {
                adapter.sessionEventLog.record("track cleared")
            }
        }
        // During a restore, logging still runs, but saving, clearing and the signal path refresh
        // are skipped.
        if (adapter.isRestoringSession) return
        if (value.currentTrack != null) {
            adapter.scheduleSaveSession()
        } else {
            // Any pending save is cancelled before the stored session is cleared on the IO
            // dispatcher.
            adapter.sessionSaveJob?.cancel()
            adapter.scope.launch(Dispatchers.IO) {
                adapter.playbackSession.clear()
            }
        }
        adapter.refreshSignalPath()
    }
}
