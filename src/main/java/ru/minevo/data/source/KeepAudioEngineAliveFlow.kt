/*
 * Maps each upstream Preferences snapshot to the keep-engine-alive flag and emits it once per
 * snapshot. A new Collector is created for every collect call, so separate collectors share no
 * state.
 */
package ru.minevo.data.source

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow флага «держать аудиодвижок активным». */
class KeepAudioEngineAliveFlow(upstream: Flow<Preferences>) : Flow<Boolean> {
    private val upstreamFlow = upstream
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstreamFlow.collect(Collector(collector))
    }
    private class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An unset key defaults to false, so the engine is not kept alive.
            val keepAlive = value[AudioSettingsStore.KEY_KEEP_AUDIO_ENGINE_ALIVE] ?: false
            downstream.emit(keepAlive)
        }
    }
}
