package ru.minevo.playback

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.minevo.core.model.SleepTimerState

/** Mirrors sleep timer state into public playback state and remembers the timer action. */
internal class SleepTimerStateCollector(
    private val adapter: EnginePlayerAdapter
) : FlowCollector<SleepTimerState?> {
    override suspend fun emit(value: SleepTimerState?) {
        adapter._state.update { it.copy(sleepTimerState = value) }
        // A null state clears the public timer state but keeps the last action for runSleepTimer.
        value?.let { adapter.lastSleepTimerAction = it.action }
    }
}
