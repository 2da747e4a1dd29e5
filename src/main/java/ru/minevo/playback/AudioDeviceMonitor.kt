package ru.minevo.playback

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.minevo.R
import ru.minevo.core.model.AudioOutputType
import ru.minevo.core.repository.UsbDacRepository

/**
 * Monitors the active audio output device and exposes its [AudioOutputType].
 *
 * Uses [AudioDeviceCallback] to react to hot-plug events
 * (USB DAC, Bluetooth A2DP, wired headset). [AudioOutputType.UNKNOWN] is
 * only the initial value before the first query; speaker / internal
 * DAC remain explicit output types.
 */
@Singleton
class AudioDeviceMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val usbDacRepo: UsbDacRepository,
) {

    companion object {
        /** Manufacturer/model substrings of known DAP (Digital Audio Player) devices. */
        private val DAP_MARKERS = listOf("fiio", "ibasso", "shanling", "hidizs", "hiby")

    }

    /** Whether one of [DAP_MARKERS] matches this device's manufacturer/model. */
    private fun isDapDevice(): Boolean {
        // This is a plain substring match, so "FiiO M11" matches through "fiio".
        val haystack = "${Build.MANUFACTURER} ${Build.MODEL}"
        return DAP_MARKERS.any { haystack.contains(it, ignoreCase = true) }
    }

    /**
     * Lowest Bluetooth sample rate taken into account when reporting the
     * maximum rate of the device.
     */
    private val HI_RES_MIN_RATE = 44_100

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _deviceInfo = MutableStateFlow(
        DeviceInfo(
            type = AudioOutputType.UNKNOWN,
            name = "",
            btMaxSampleRate = 0,
        )
    )
    val deviceInfo: StateFlow<DeviceInfo> = _deviceInfo.asStateFlow()

    /** Emits the previous output type when a device is disconnected. */
    private val _disconnectEvents = MutableSharedFlow<AudioOutputType>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val disconnectEvents: SharedFlow<AudioOutputType> = _disconnectEvents.asSharedFlow()

    private val monitorScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var isStarted = false

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            handleDeviceChange()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            handleDeviceChange()
        }
    }

    /**
     * Dedicated receiver for Bluetooth disconnect events.
     *
     * When ACL_DISCONNECTED arrives we re-query the output, clear the BT
     * state and emit a disconnect event, in case [deviceCallback] does not fire.
     */
    private val btDisconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            // The intent is nullable, so a null intent is ignored here.
            if (intent?.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                handleBluetoothDisconnect()
            }
        }
    }

    /**
     * Registers [deviceCallback] and observes [usbDacRepo.currentDac] so the
     * output is re-queried whenever the selected USB DAC changes.
     */
    fun start() {
        // Repeated calls are no-ops, so the callback and the receiver are never registered twice.
        if (isStarted) return
        isStarted = true
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        // Re-query whenever the user selects or deselects a USB DAC.
        monitorScope.launch {
            // The collector also runs once for the DAC value already current, not only for later
            // changes.
            usbDacRepo.currentDac.collect {
                updateOutputType()
            }
        }
        // Belt-and-suspenders: catch BT disconnects that [deviceCallback] may miss.
        val btFilter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33. Older versions use the flagless
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                btDisconnectReceiver, btFilter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            context.registerReceiver(btDisconnectReceiver, btFilter)
        }
        // This query publishes a real type immediately, so UNKNOWN does not linger until the first
        // hot-plug event.
        updateOutputType()
    }

    /** Cancel all observers and unregister the hardware callback. */
    fun stop() {
        if (!isStarted) return
        isStarted = false
        // Only the children are cancelled, so the scope stays usable and a later start can launch
        // again.
        monitorScope.coroutineContext.cancelChildren()
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        try {
            context.unregisterReceiver(btDisconnectReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver was never registered or already unregistered — safe to ignore.
        }
    }

    /** Re-query current audio output and publish it. */
    fun updateOutputType() {
        val info = queryCurrentDevice()
        _deviceInfo.value = info
    }

    /**
     * Synchronously query the active output device.
     *
     * Resolution rules:
     *  - Without any output device a DAP resolves to [AudioOutputType.INTERNAL_DAC],
     *    anything else to [AudioOutputType.SPEAKER].
     *  - A Bluetooth output wins over everything else.
     *  - With a selected [ru.minevo.core.model.UsbDac], any USB or wired output
     *    resolves to [AudioOutputType.USB_DAC].
     *  - Otherwise USB outputs resolve to [AudioOutputType.USB_DAC] and wired outputs
     *    to [AudioOutputType.INTERNAL_DAC] on a DAP or [AudioOutputType.WIRED_HEADSET].
     */
    private fun queryCurrentDevice(): DeviceInfo {
        val dap = isDapDevice()
        // A null result from getDevices is treated as an empty list.
        val currentOutputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            ?.toSet()
            .orEmpty()
        // With no outputs reported, the result falls back to the same default as the end of the
        // method.
        if (currentOutputs.isEmpty()) {
            return if (dap) {
                internalDacInfo()
            } else {
                DeviceInfo(
                    type = AudioOutputType.SPEAKER,
                    name = context.getString(R.string.app_device_builtin_speaker),
                    btMaxSampleRate = 0,
                )
            }
        }

        // Bluetooth gets its own pass before the USB/wired pass. Any Bluetooth output then wins,
        // wherever it sits in the list.
        for (d in currentOutputs) {
            when (d.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
                    // A blank or missing product name falls back to the generic Bluetooth label.
                    val productName = d.productName?.toString()?.takeIf { it.isNotBlank() }
                        ?: context.getString(R.string.app_device_bluetooth_headphones)
                    return DeviceInfo(
                        type = AudioOutputType.BLUETOOTH_A2DP,
                        name = productName,
                        btMaxSampleRate = filterBtSampleRates(d.sampleRates),
                    )
                }
            }
        }

        // This is read once, so every output in the loop is judged against the same selection.
        val selected = usbDacRepo.currentDac.value
        // The first USB or wired output in getDevices order decides the result. Later matches are
        // never looked at.
        for (d in currentOutputs) {
            when (d.type) {
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_LINE_DIGITAL,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_LINE_ANALOG -> {
                    // We have a USB DAC selected → show it
                    if (selected != null) {
                        // A selected DAC is reported for any USB or wired output, analog ones
                        // included. Its displayName takes priority over the hardware product name.
                        return DeviceInfo(
                            type = AudioOutputType.USB_DAC,
                            name = selected.displayName.takeIf { it.isNotBlank() }
                                ?: d.productName?.toString()?.takeIf { it.isNotBlank() }
                                ?: context.getString(R.string.app_device_usb_device),
                            btMaxSampleRate = 0,
                            deviceId = d.id,
                        )
                    }
                    // Nothing selected: USB hardware shows as USB_DAC, wired output on a DAP as INTERNAL_DAC
                    if (d.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                        d.type == AudioDeviceInfo.TYPE_USB_HEADSET
                    ) {
                        return DeviceInfo(
                            type = AudioOutputType.USB_DAC,
                            name = d.productName?.toString()?.takeIf { it.isNotBlank() }
                                ?: context.getString(R.string.app_device_usb_device),
                            btMaxSampleRate = 0,
                            deviceId = d.id,
                        )
                    }
                    // hasWiredOutput = true marks the plugged-in state. handleDeviceChange
                    // compares this flag to detect an unplug on a DAP.
                    if (dap) return internalDacInfo(hasWiredOutput = true)
                    return DeviceInfo(
                        type = AudioOutputType.WIRED_HEADSET,
                        name = d.productName?.toString()?.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.app_device_wired_headphones),
                        btMaxSampleRate = 0,
                    )
                }
            }
        }

        if (dap) return internalDacInfo()
        return DeviceInfo(
            type = AudioOutputType.SPEAKER,
            name = context.getString(R.string.app_device_builtin_speaker),
            btMaxSampleRate = 0,
        )
    }

    private fun internalDacInfo(hasWiredOutput: Boolean = false): DeviceInfo =
        DeviceInfo(
            type = AudioOutputType.INTERNAL_DAC,
            name = context.getString(R.string.app_device_internal_dac),
            btMaxSampleRate = 0,
            hasWiredOutput = hasWiredOutput,
            compatOutput = isBrokenMmap(),
        )

    /** True when this device manufacturer/model exposes an unreliable mmap output path. */
    private fun isBrokenMmap(): Boolean {
        val id = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Both conditions must hold: "fiio" and a listed model substring. For example, "FiiO M21"
        // matches, while "FiiO M11" does not.
        return id.contains("fiio", ignoreCase = true) &&
            BROKEN_MMAP_MODELS.any {
                id.contains(
                    it,
                    ignoreCase = true,
                )
            }
    }

    private fun filterBtSampleRates(rates: IntArray?): Int {
        if (rates == null || rates.isEmpty()) return 0
        // Rates below 44100 are ignored. For example, [16000, 44100, 96000] gives 96000, [8000,
        // 16000] gives 0, and null or empty gives 0.
        return rates.filter { it >= HI_RES_MIN_RATE }.maxOrNull() ?: 0
    }

    /**
     * FiiO models whose internal mmap output path is unreliable.
     */
    private val BROKEN_MMAP_MODELS = listOf("m21", "m33")

    private fun handleDeviceChange() {
        val previous = _deviceInfo.value
        updateOutputType()
        val newInfo = _deviceInfo.value
        val old = previous.type
        // UNKNOWN is excluded, so the first change after start never emits, even when it resolves
        // to SPEAKER.
        val wasConnected = old != AudioOutputType.SPEAKER &&
            old != AudioOutputType.UNKNOWN
        val isNowSpeaker = newInfo.type == AudioOutputType.SPEAKER
        val lostInternalWiredOutput = old == AudioOutputType.INTERNAL_DAC &&
            newInfo.type == AudioOutputType.INTERNAL_DAC &&
            previous.hasWiredOutput &&
            !newInfo.hasWiredOutput
        // Two cases count as a disconnect. One is a real output giving way to the speaker. The
        // other is a DAP whose wired output was unplugged, where the type stays INTERNAL_DAC but
        // hasWiredOutput goes from true to false.
        if ((wasConnected && isNowSpeaker) || lostInternalWiredOutput) {
            // With DROP_OLDEST, tryEmit always succeeds. A slow collector loses the oldest event
            // once more than four are pending.
            _disconnectEvents.tryEmit(old)
        }
    }

    /**
     * Called directly on [BluetoothDevice.ACTION_ACL_DISCONNECTED] as a fallback for
     * cases where [AudioDeviceCallback] does not fire.
     *
     * Triggers when the last-known output was BLUETOOTH_A2DP and the fresh
     * hardware query no longer shows an active A2DP route; then the state is
     * updated and the previous type is emitted as a disconnect event.
     */
    private fun handleBluetoothDisconnect() {
        val lastKnown = _deviceInfo.value.type
        val freshSnapshot = queryCurrentDevice()

        // This is true only when both the last-known state and the fresh query are Bluetooth.
        val a2dpStillPresent = lastKnown == AudioOutputType.BLUETOOTH_A2DP &&
            freshSnapshot.type == AudioOutputType.BLUETOOTH_A2DP

        // This fires only if the last-known type was BLUETOOTH_A2DP and the fresh query resolves
        // to something else. In every other case the published state is left untouched.
        if (!a2dpStillPresent && lastKnown == AudioOutputType.BLUETOOTH_A2DP) {
            // This is read before the overwrite, so the event carries the type that was lost.
            val previousType = _deviceInfo.value.type
            _deviceInfo.value = freshSnapshot
            _disconnectEvents.tryEmit(previousType)
        }
    }
}
