/*
 * Routes native audio engine events to the playback adapter: each event is logged to the session
 * log, written into the state flow, or passed to an adapter handler. Error events are split by
 * message prefix, and every error branch runs inside adapter.transition. Three of those branches
 * pause through the lease, stop the position ticker, set isPlaying false with a localized error,
 * then save the session on the IO dispatcher. Oboe DoP and rate-mismatch warnings only set the
 * error text and leave playback running.
 */
package ru.minevo.playback

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.R
import ru.minevo.audioengine.AudioEngine
import ru.minevo.audioengine.AudioEngineEvent

// ─── AudioEngine event observer ───────────────────────────────────────────────

internal class EngineEventCollector(
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<AudioEngineEvent> {

    override suspend fun emit(event: AudioEngineEvent) {
        when (event) {
            is AudioEngineEvent.Completion -> {
                // The adapter handles completion first, and only then is it logged.
                adapter.handleCompletion()
                adapter.sessionEventLog.record("track completed")
            }
            is AudioEngineEvent.Error -> {
                // Every error is recorded with its full raw message, prefix included, before any
                // branch is chosen.
                adapter.sessionEventLog.record("engine error: ${event.message}")
                // Branches are tested top to bottom and the first matching prefix wins; a message
                // matching none of the prefixes falls through to the generic stream error.
                when {
                    // USB fallback
                    event.message.startsWith("USB_FALLBACK:") -> {
                        Log.w("EnginePlayer", "USB fallback: ${event.message}")
                        // Unlike the other error branches, this one neither pauses nor sets an
                        // error text here; the whole fallback is left to fallBackFromUsbDac.
                        adapter.transition("usb_fallback") { adapter.fallBackFromUsbDac(this) }
                    }
                    // USB start failed: pause, close the USB connection and stay paused with an error
                    event.message.startsWith("USB_START_FAILED:") -> {
                        Log.w("EnginePlayer", "USB start failed, staying paused: ${event.message}")
                        adapter.transition("usb_start_failed", object : suspend (AudioEngine.TransitionLease) -> Unit {
                            override suspend fun invoke(lease: AudioEngine.TransitionLease) {
                                lease.pause()
                                adapter.stopPositionTicker()
                                // Closing happens after the pause, through the same lease that
                                // paused output.
                                adapter.closeUsbConnection(lease)
                                // The prefix is stripped before formatting, so
                                // "USB_START_FAILED:no device" puts "no device" into the message.
                                adapter._state.update { s ->
                                    s.copy(
                                        isPlaying = false,
                                        error = adapter.appContext.getString(
                                            R.string.app_usb_dac_unavailable,
                                            event.message.removePrefix("USB_START_FAILED:")
                                        )
                                    )
                                }
                                // Saving runs in a separate coroutine on the IO dispatcher, so the
                                // transition body returns without waiting for the save.
                                adapter.scope.launch(Dispatchers.IO) {
                                    adapter.savePlaybackSessionNow()
                                }
                            }
                        })
                    }
                    // DAP output failure: pause and stay paused with an error
                    event.message.startsWith("DAP_START_FAILED:") || event.message.startsWith("DAP output:") -> {
                        // Both prefixes are removed in turn, so "DAP_START_FAILED:busy" and "DAP
                        // output: busy" both yield "busy".
                        val reason = event.message
                            .removePrefix("DAP_START_FAILED:")
                            .removePrefix("DAP output: ")
                        Log.w("EnginePlayer", "DAP output failed, staying paused: $reason")
                        adapter.transition("dap_output_failed", object : suspend (AudioEngine.TransitionLease) -> Unit {
                            override suspend fun invoke(lease: AudioEngine.TransitionLease) {
                                lease.pause()
                                adapter.stopPositionTicker()
                                adapter._state.update { it.copy(
                                    isPlaying = false,
                                    error = adapter.appContext.getString(R.string.app_dap_output_unavailable, reason)
                                ) }
                                adapter.scope.launch(Dispatchers.IO) {
                                    adapter.savePlaybackSessionNow()
                                }
                            }
                        })
                    }
                    else -> {
                        Log.e("EnginePlayer", "engine error: ${event.message}")
                        // Unrecognised errors get a generic stream error string; the raw message
                        // reaches only the log and the session event log.
                        adapter.transition("engine_error", object : suspend (AudioEngine.TransitionLease) -> Unit {
                            override suspend fun invoke(lease: AudioEngine.TransitionLease) {
                                lease.pause()
                                adapter.stopPositionTicker()
                                adapter._state.update {
                                    it.copy(
                                        isPlaying = false,
                                        error = adapter.appContext.getString(R.string.app_playback_stream_error)
                                    )
                                }
                                adapter.scope.launch(Dispatchers.IO) {
                                    adapter.savePlaybackSessionNow()
                                }
                            }
                        })
                    }
                }
            }
            is AudioEngineEvent.IcyMetadata -> {
                Log.d("EnginePlayer", "ICY: ${event.title}")
                // Only the stream title changes; error, isPlaying and the rest of the state are
                // kept.
                adapter._state.update { it.copy(icyTitle = event.title) }
            }
            // DSD mode fallback reported by the native engine
            is AudioEngineEvent.DsdModeFallback -> {
                adapter.sessionEventLog.record("dsd fallback: ${event.requested} -> ${event.actual}")
                // Handling is delegated to the adapter after the requested and actual modes are
                // logged.
                adapter.handleDsdModeFallback(event)
            }
            is AudioEngineEvent.GaplessTransition -> {
                adapter.sessionEventLog.record("gapless transition")
                adapter.handleGaplessTransition()
            }
            // Oboe DoP output: bit-perfect playback is not guaranteed, surface a warning.
            is AudioEngineEvent.OboeDopWarning -> {
                adapter.sessionEventLog.record("oboe DoP warning (bit-perfect not guaranteed)")
                // Sets the warning text in the error field but neither pauses nor touches
                // isPlaying, so playback continues.
                adapter._state.update {
                    it.copy(error = adapter.appContext.getString(R.string.app_dsd_oboe_dop_warning))
                }
            }
            // The DAC adopted a different rate than the one we asked for: mark the mismatch as sticky
            // for the signal path and show a warning.
            is AudioEngineEvent.RateMismatchWarning -> {
                adapter.sessionEventLog.record("usb rate mismatch: req=${event.requestedRate} actual=${event.actualRate}")
                // The flag is set before refreshSignalPath runs, so the refresh already sees the
                // mismatch; nothing in this collector clears it.
                adapter.wireStickyRateMismatch = true
                adapter.refreshSignalPath()
                adapter._state.update {
                    it.copy(
                        error = adapter.appContext.getString(
                            R.string.app_usb_rate_mismatch_warning,
                            event.requestedRate,
                            event.actualRate,
                        ),
                    )
                }
            }
        }
    }
}
