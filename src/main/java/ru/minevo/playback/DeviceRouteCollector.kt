/*
 * Applies each output device report to the engine and the playback state. The shared Ref holding
 * the last device type limits logging to type changes, while engine settings, routing and state
 * are reapplied on every report.
 */
package ru.minevo.playback

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import ru.minevo.core.model.AudioOutputType

/** Applies output device changes to the engine and the playback state. */
@Suppress("LongParameterList")
internal class DeviceRouteCollector(
    private val lastDeviceType: Ref.ObjectRef<AudioOutputType?>,
    private val adapter: EnginePlayerAdapter,
) : FlowCollector<DeviceInfo> {
    override suspend fun emit(value: DeviceInfo) {
        if (value.type != lastDeviceType.element) {
            lastDeviceType.element = value.type
            // A blank name gives just the type name; otherwise the label reads like
            // "BLUETOOTH_A2DP (Buds)".
            val deviceLabel = if (value.name.isNotBlank()) "${value.type} (${value.name})" else value.type.name
            adapter.sessionEventLog.record("output device: $deviceLabel")
        }
        // Enabled only for an internal DAC with compatOutput set, so any other report turns it
        // off.
        adapter.engine.setInternalDacMode(value.type == AudioOutputType.INTERNAL_DAC && value.compatOutput)
        adapter.engine.setDeviceId(value.deviceId)
        adapter.applyBluetoothRouting(value.type)
        val btRate =
            if (value.type == AudioOutputType.BLUETOOTH_A2DP) {
                // Reads the current strategy once instead of collecting the setting.
                val strategy = adapter.audioSettings.bluetoothSampleRateStrategy.first()
                adapter.resolveBtRate(strategy, value.btMaxSampleRate)
            } else {
                0
            }
        adapter._state.update {
            // usbVolumeHardware asks the engine only when the type is USB_DAC.
            it.copy(
                audioOutputType = value.type,
                usbVolumeHardware = value.type == AudioOutputType.USB_DAC && adapter.engine.getUsbVolumeHardware(),
                activeDeviceName = value.name,
                btOutputSampleRate = btRate,
            )
        }
    }
}
