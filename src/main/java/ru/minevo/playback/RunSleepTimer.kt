/*
 * Stops the position ticker, then either halts cast playback with the remembered action or pauses
 * locally inside a sleep_timer transition. Playback that is already paused is left alone.
 */
package ru.minevo.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.minevo.core.model.SleepTimerAction

/** Runs the sleep timer action locally or on the active cast endpoint. */
internal suspend fun EnginePlayerAdapter.runSleepTimer() {
    val snap = _state.value
    if (!snap.isPlaying) return
    stopPositionTicker()
    if (snap.isCasting) {
        when (lastSleepTimerAction) {
            SleepTimerAction.PAUSE -> castingRepository.pause()
            SleepTimerAction.STOP -> castingRepository.stop()
        }
        _state.update { it.copy(isPlaying = false) }
        // The save is launched on the IO dispatcher, and this call does not wait for it to finish.
        scope.launch(Dispatchers.IO) { savePlaybackSessionAfterSleepTimer() }
        return
    }

    transition("sleep_timer") {
        pauseForSleepTimer(this)
    }
}
