package ru.minevo.playback

import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.playback.EnginePlayerAdapter.BackendSetup

internal suspend fun EnginePlayerAdapter.focusGainResume(lease: AudioEngine.TransitionLease) {
    // Переконфигурируем USB-бэкенд перед возобновлением воспроизведения.
    when (configureUsbBackend(lease)) {
        BackendSetup.USB_READY -> Unit  // USB захвачен — продолжаем.
        // Returning here leaves the lease paused, the ticker stopped and isPlaying false.
        BackendSetup.DAC_UNAVAILABLE -> return  // DAC недоступен — не возобновляем.
        BackendSetup.SYSTEM_OK -> Unit  // не USB-режим — продолжаем обычно.
    }
    // Play only after the backend is configured, so audio goes to the chosen output.
    lease.play()
    startPositionTicker()
    _state.update { it.copy(isPlaying = true) }
}
