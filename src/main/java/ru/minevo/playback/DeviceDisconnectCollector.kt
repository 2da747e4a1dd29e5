/*
 * Reacts to audio output disconnect events by recording them, then resetting, pausing or resuming
 * playback. The choice rests on three inputs: whether playback is running, whether the lost output
 * was a USB DAC, and the pauseOnDisconnect preference, which is read once per event. All engine
 * work runs inside named adapter transitions, through the lease given as the receiver.
 */
package ru.minevo.playback

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.audioengine.OutputBackend
import ru.minevo.core.model.AudioOutputType

/**
 * Handles audio output disconnect events.
 *
 * While playing, a USB DAC disconnect resets the stream to OBOE. If the
 * preference [pauseOnDisconnect] is enabled, playback is then paused;
 * otherwise a DAC disconnect resumes playback on the new output.
 */
internal class DeviceDisconnectCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<AudioOutputType> {

    override suspend fun emit(disconnectedType: AudioOutputType) {
        adapter.sessionEventLog.record("device disconnected: $disconnectedType")
        val pauseEnabled = adapter.audioSettings.pauseOnDisconnect.first()
        val isDacDisconnect = disconnectedType == AudioOutputType.USB_DAC

        // When idle, a DAC disconnect still gets a stream reset through TransitionResetAction;
        // every other output type is ignored.
        if (!adapter._state.value.isPlaying) {
            // Not playing: only a DAC disconnect needs handling.
            if (isDacDisconnect) {
                adapter.transition("dac_disconnect_idle") {
                    TransitionResetAction(adapter)(this)
                }
            }
            return
        }

        adapter.transition("device_disconnect") {
            val lease = this
            if (isDacDisconnect) {
                // The DAC path pauses, resets the stream and moves the backend to OBOE before
                // closing the USB connection, so the engine no longer writes to the removed
                // device.
                Log.i("EnginePlayer", "USB DAC disconnected — resetting stream to OBOE")
                lease.pause()
                lease.resetStream()
                lease.setOutputBackend(OutputBackend.OBOE)
                adapter.closeUsbConnection(lease)
                adapter.rearmWireVerification()
                adapter.hasShownDacReady = false
                adapter.warnDacMissingIfNew()
                // Hardware volume control belonged to the USB output, so the flag is cleared once
                // that output is gone.
                adapter._state.update {
                    it.copy(
                        usbVolumeHardware = false,
                    )
                }
                adapter.refreshSignalPath()
            }

            if (pauseEnabled) {
                // The DAC branch above has already paused the lease, so only other output types
                // pause here.
                if (!isDacDisconnect) {
                    lease.pause()
                }
                adapter.stopPositionTicker()
                adapter._state.update { it.copy(isPlaying = false) }
                // The session is saved on the IO dispatcher in the adapter scope, so the
                // transition does not wait on it.
                adapter.scope.launch(Dispatchers.IO) {
                    SavePlaybackSessionAction(adapter)()
                }
                // With keepAliveEnabled, the output and audio focus are kept after pausing.
                if (!adapter.keepAliveEnabled) {
                    adapter.releaseOutputSafely(lease, "device_disconnect")
                    adapter.abandonAudioFocus()
                }
            } else if (isDacDisconnect) {
                // Focus is requested before play() because the DAC branch paused the lease and may
                // have given up focus.
                adapter.requestAudioFocus()
                lease.play()
                adapter.startPositionTicker()
                adapter.refreshSignalPath()
                adapter._state.update { it.copy(isPlaying = true) }
            }
        }
    }
}
