package ru.minevo.playback

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/** Handles casting track-ended events (advance to next track). */
internal class CastingCompletionCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<Unit> {

    override suspend fun emit(it: Unit) {
        if (!adapter._state.value.isCasting) return
        // CUE tracks are not advanced by track-ended events.
        val currentTrack = adapter._state.value.currentTrack
        // A null track falls through and still advances.
        if (currentTrack?.isCueTrack == true) return
        // Guard against double-advance: ignore events within 4s of a cast advance.
        val now = System.currentTimeMillis()
        // E.g. an advance at 10,000 ms ignores events until 14,000 ms; a wall clock set backwards
        // gives a negative gap, which is ignored too.
        if (now - adapter.lastCastingAdvanceMs < 4000) {
            Log.d("EnginePlayer", "casting: track-ended event ignored (advance guard)")
            return
        }
        adapter.handleCastingCompletion()
    }
}
