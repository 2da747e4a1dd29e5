package ru.minevo.playback

import kotlinx.coroutines.flow.update

import ru.minevo.audioengine.AudioEngine

/** Closes the USB connection and reports the bit-perfect fallback message. */
internal suspend fun EnginePlayerAdapter.fallBackFromUsbDac(lease: AudioEngine.TransitionLease) {
    closeUsbConnection(lease)
    // The message is set only after closing the USB connection returns.
    _state.update {
        it.copy(userMessage = appContext.getString(ru.minevo.R.string.app_usb_dac_bitperfect_fallback))
    }
}
