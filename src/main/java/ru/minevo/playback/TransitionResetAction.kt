package ru.minevo.playback

import kotlinx.coroutines.flow.update
import ru.minevo.audioengine.AudioEngine
import ru.minevo.audioengine.OutputBackend

/** Resets the output stream: closes the stream, reverts to Oboe, tears down USB. */
class TransitionResetAction(
    private val adapter: EnginePlayerAdapter,
) {
    /**
     * Every step uses the caller's lease; the stream is reset before the backend returns to Oboe.
     */
    suspend operator fun invoke(transition: AudioEngine.TransitionLease) {
        transition.resetStream()
        transition.setOutputBackend(OutputBackend.OBOE)
        adapter.closeUsbConnection(transition)
        adapter.rearmWireVerification()
        adapter.hasShownDacReady = false
        adapter.warnDacMissingIfNew()
        // Hardware USB volume is always reported off after a reset.
        adapter._state.update { it.copy(usbVolumeHardware = false) }
    }
}
