package ru.minevo.playback

import kotlinx.coroutines.flow.FlowCollector

import ru.minevo.core.model.GaplessTransitionMode

/** Applies gapless transition mode changes and cancels pending preloads for native mode 2. */
internal class GaplessModeCollector(private val adapter: EnginePlayerAdapter) : FlowCollector<GaplessTransitionMode> {
    override suspend fun emit(value: GaplessTransitionMode) {
        val native = value.native
        adapter.gaplessTransitionMode = native
        // The stored mode and any preload cancellation are applied before the engine gets the new
        // params. Other modes keep pending preloads.
        if (native == 2) {
            adapter.cancelPendingGaplessPreload()
        }
        adapter.engine.setGaplessParams(native, value.gapMs)
    }
}
