/*
 * Mirrors casting connection changes into the adapter's shared state and moves playback between
 * the local engine and the cast device. On connect, local output is paused and released inside a
 * transition, then the current track is pushed to the device. The position ticker restarts only if
 * local playback was running and the push succeeded. On disconnect the ticker stops and playback
 * is left paused; the shared wasCasting flag makes that branch run only after an earlier connect.
 * Exceptions are logged, not rethrown, so one bad event does not end collection of the flow.
 */
package ru.minevo.playback

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.CastingConnectionState

/** Handles DLNA casting connect/disconnect events. */
internal class CastingStateCollector(
    private val adapter: EnginePlayerAdapter,
    private val wasCasting: Ref.BooleanRef,
) : FlowCollector<CastingConnectionState> {

    override suspend fun emit(conn: CastingConnectionState) {
        try {
            val isCasting = conn is CastingConnectionState.Connected
            // Any state other than Connected yields an empty name, which clears the device name
            // left from an earlier connection.
            val deviceName = (conn as? CastingConnectionState.Connected)?.device?.name ?: ""
            adapter._state.update {
                it.copy(isCasting = isCasting, castingDeviceName = deviceName)
            }
            Log.i("EnginePlayer", "casting state: isCasting=$isCasting device='$deviceName'")

            if (isCasting) {
                // Set before the teardown and push, so a later disconnect is still handled even if
                // those steps throw.
                wasCasting.element = true
                // Playback moves to the device, so the local lease is paused, its output released
                // and audio focus given up.
                adapter.transition("casting") {
                    val lease = this
                    lease.pause()
                    adapter.stopPositionTicker()
                    adapter.releaseOutputSafely(lease, "casting")
                    adapter.abandonAudioFocus()
                }
                val track = adapter._state.value.currentTrack
                if (track != null) {
                    val fileName = track.uri.lastPathSegment ?: track.title
                    Log.i(
                        "EnginePlayer",
                        "casting: connected with track uri=${track.uri} fileName=$fileName",
                    )
                    // Push the current track to the device; whether it starts
                    // playing there follows the local playing state.
                    val wasPlaying = adapter._state.value.isPlaying
                    val pushed = adapter.pushToCastDevice(
                        track, track.title, track.artist, track.album,
                        track.artworkUri, wasPlaying,
                    )
                    // Local output is already released here, so if playing but the push fails,
                    // isPlaying is cleared instead of leaving a ticker running with nothing
                    // audible.
                    if (wasPlaying) {
                        if (pushed) {
                            adapter.startPositionTicker()
                        } else {
                            Log.w("EnginePlayer", "casting: push failed — local playback paused")
                            adapter._state.update { it.copy(isPlaying = false) }
                        }
                    } else {
                        Log.i("EnginePlayer", "casting: local was paused — device stays paused")
                    }
                } else {
                    Log.i("EnginePlayer", "casting: connected but currentTrack is null")
                }
            } else if (wasCasting.element) {
                wasCasting.element = false
                adapter.stopPositionTicker()
                // Local output was released on connect, so playback is not resumed locally.
                adapter._state.update { it.copy(isPlaying = false) }
                Log.i("EnginePlayer", "casting: disconnected — local playback stays paused")
            }
        } catch (e: Exception) {
            Log.e("EnginePlayer", "casting state collector error: ${e.message}", e)
        }
    }
}
