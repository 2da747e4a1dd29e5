/*
 * Finds attached USB devices that expose an audio class, keeps them in state flows, and gives
 * low-level access to a chosen one. The broadcast receivers from startMonitoring and
 * setSelectedDeviceId all funnel into refresh(), which rebuilds the device list, the permission
 * map and the current DAC. Every device operation first maps a string id back to a live UsbDevice
 * through findUsbDevice, which uses the companion's id codec. Descriptor dumps read over endpoint
 * zero on a connection from openConnection, and fall back to Android's own rawDescriptors blob
 * when that fails.
 */
package ru.minevo.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.minevo.core.model.UsbDac
import ru.minevo.core.repository.UsbDacRepository

@Singleton
class UsbDacManager @Inject constructor(
    @ApplicationContext private val appContext: Context,
) : UsbDacRepository {

    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    private val _availableDacs = MutableStateFlow<List<UsbDac>>(emptyList())
    override val availableDacs: StateFlow<List<UsbDac>> = _availableDacs.asStateFlow()

    private val _selectedDac = MutableStateFlow<UsbDac?>(null)
    override val selectedDac: StateFlow<UsbDac?> = _selectedDac.asStateFlow()

    private val _currentDac = MutableStateFlow<UsbDac?>(null)
    override val currentDac: StateFlow<UsbDac?> = _currentDac.asStateFlow()

    /**
     * Maps each listed DAC id to whether the app currently holds USB permission for it. It is
     * rebuilt on every refresh().
     */
    private val _permissionState = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    override val permissionState: StateFlow<Map<String, Boolean>> = _permissionState.asStateFlow()

    private var attachedReceiver: BroadcastReceiver? = null
    private var permissionReceiver: BroadcastReceiver? = null
    /**
     * Guard so repeated startMonitoring or stopMonitoring calls do not register or unregister the
     * receivers twice.
     */
    private var receiversRegistered = false

    /**
     * Remembered id that refresh() uses to recompute currentDac. It can outlive the device, so a
     * later reattach restores the selection.
     */
    private var selectedDeviceId: String? = null

    fun startMonitoring() {
        // Idempotent: a second call while receivers are registered does nothing.
        if (receiversRegistered) return
        receiversRegistered = true

        attachedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED,
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> refresh()
                }
            }
        }
        val attachFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        appContext.safeRegisterReceiver(attachedReceiver!!, attachFilter)

        // Receives the result of requestPermission; the system fills in the device and granted
        // extras. Either way refresh() runs so permissionState picks up the new grant.
        permissionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (granted) {
                    Log.i(TAG, "permission granted: device=${device?.deviceName}")
                } else {
                    Log.w(TAG, "permission denied: device=${device?.deviceName}")
                }
                refresh()
            }
        }
        appContext.safeRegisterReceiver(permissionReceiver!!, IntentFilter(ACTION_USB_PERMISSION))

        // Initial scan, so flows are filled before any attach or detach broadcast arrives.
        refresh()
    }

    fun stopMonitoring() {
        if (!receiversRegistered) return
        attachedReceiver?.let { appContext.safeUnregisterReceiver(it) }
        permissionReceiver?.let { appContext.safeUnregisterReceiver(it) }
        attachedReceiver = null
        permissionReceiver = null
        receiversRegistered = false
    }

    fun setSelectedDeviceId(id: String?) {
        selectedDeviceId = id
        // Prefers the live entry from the current list; otherwise it builds a DAC from the id
        // alone, so a saved selection shows even while the device is absent.
        _selectedDac.value = id?.let { sel ->
            _availableDacs.value.firstOrNull { it.id == sel } ?: usbDacFromId(sel)
        }
        refresh()
    }

    override suspend fun selectDevice(dac: UsbDac) {
        selectedDeviceId = dac.id
        // Permission is only requested here, not awaited; selection is set at once and the grant
        // later reaches permissionState through the permission receiver.
        if (!hasPermission(dac)) requestPermission(dac)
        _selectedDac.value = dac
        _currentDac.value = dac
    }

    override suspend fun clearSelection() {
        selectedDeviceId = null
        _selectedDac.value = null
        _currentDac.value = null
    }

    /**
     * Returns false when no attached device matches the id, not only when permission is missing.
     */
    override fun hasPermission(dac: UsbDac): Boolean {
        val device = findUsbDevice(dac.id) ?: return false
        return usbManager.hasPermission(device)
    }

    override suspend fun requestPermission(dac: UsbDac) {
        val device = findUsbDevice(dac.id) ?: run {
            Log.w(TAG, "requestPermission: device not found for ${dac.id}")
            return
        }
        // On Android 12 and later a PendingIntent must declare mutability; it is mutable so the
        // system can add the device and grant extras to it.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The package is set so the broadcast goes only to this app's receiver for
        // ACTION_USB_PERMISSION.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName)
        val pi = PendingIntent.getBroadcast(appContext, 0, intent, flags)
        usbManager.requestPermission(device, pi)
    }

    /**
     * Returns -1 when the device is missing, permission is absent or the reflective call throws.
     * Otherwise the caller owns the returned descriptor.
     */
    fun getRawFd(dac: UsbDac): Int {
        val device = findUsbDevice(dac.id) ?: run {
            Log.w(TAG, "getRawFd: device not found for ${dac.id}")
            return -1
        }
        if (!usbManager.hasPermission(device)) {
            Log.w(TAG, "getRawFd: no permission for ${dac.id}")
            return -1
        }
        return try {
            // Looks up a declared openDevice(String) on UsbManager by reflection and invokes it
            // with the device node name.
            val method =
                android.hardware.usb.UsbManager::class.java.getDeclaredMethod("openDevice", String::class.java)
            method.isAccessible = true
            val pfd = method.invoke(usbManager, device.deviceName) as ParcelFileDescriptor
            // detachFd hands ownership of the descriptor to the caller, so closing the
            // ParcelFileDescriptor no longer closes it.
            val fd = pfd.detachFd()
            Log.i(TAG, "getRawFd: raw fd=$fd via openDevice(String) for ${dac.id}")
            fd
        } catch (e: Exception) {
            Log.w(TAG, "getRawFd: hidden API unavailable: ${e.message}")
            -1
        }
    }

    /**
     * openDevice + releaseInterface на AUDIO-интерфейсах.
     */
    fun openConnection(dac: UsbDac): UsbDeviceConnection? {
        val device = findUsbDevice(dac.id) ?: run {
            Log.w(TAG, "openConnection: device not found for ${dac.id}")
            return null
        }
        if (!usbManager.hasPermission(device)) {
            Log.w(TAG, "openConnection: no permission for ${dac.id}")
            return null
        }
        val conn = usbManager.openDevice(device) ?: run {
            Log.e(TAG, "openConnection: usbManager.openDevice returned null for ${dac.id}")
            return null
        }
        // Each interface of the audio class is released on the new connection; a failure is logged
        // and the loop moves on to the next interface. The caller must close the returned
        // connection.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                runCatching {
                    conn.releaseInterface(iface)
                    Log.i(TAG, "openConnection: released audio interface $i for ${dac.id}")
                }.onFailure {
                    Log.w(TAG, "openConnection: releaseInterface $i failed for ${dac.id}: ${it.message}")
                }
            }
        }
        return conn
    }

    /**
     * Полный дамп дескрипторов через EP0; при ошибке — rawDescriptors от Android.
     */
    fun getFullDescriptors(dac: UsbDac): UsbDescriptorDump? {
        val device = findUsbDevice(dac.id) ?: run {
            Log.w(TAG, "getFullDescriptors: device not found for ${dac.id}")
            return null
        }
        // Reaching here requires permission, since openConnection returns null without it.
        val conn = openConnection(dac) ?: return null
        var raw: ByteArray? = null
        var activeConfig = 0
        return try {
            // Android's blob is read before any endpoint-zero traffic, so every fallback path
            // below can return it.
            raw = try { conn.rawDescriptors } catch (e: Exception) {
                Log.e(TAG, "getFullDescriptors: rawDescriptors failed: ${e.message}"); null
            }
            activeConfig = raw?.let { activeConfigFromBlob(it) } ?: 0

            val out = ByteArrayOutputStream()
            // Request 18 bytes of descriptor type 1, the standard device descriptor; byte 17 holds
            // the number of configurations.
            val dd = controlReadDescriptor(conn, 1, 0, 18) ?: run {
                Log.w(TAG, "getFullDescriptors: EP0 device descriptor failed → android-raw fallback")
                // This return still runs the finally block, so the connection is closed on every
                // exit path.
                return raw?.let { UsbDescriptorDump(it, "android-raw (ep0-fail)", activeConfig) }
            }
            out.write(dd)
            val numConfigs = dd[17].toInt() and 0xFF
            var fetched = 0
            for (i in 0 until numConfigs) {
                // Each configuration is read at its full wTotalLength; the first failure stops the
                // loop.
                val cfg = controlReadDescriptor(conn, 2, i) ?: break
                out.write(cfg)
                fetched++
            }
            // The endpoint-zero dump is used only when every configuration arrived. For example, 1
            // of 2 fetched returns the Android blob labelled ep0-partial, or null if there is
            // none.
            if (fetched != numConfigs || numConfigs <= 0) {
                Log.w(
                    TAG,
                    "getFullDescriptors: only $fetched/$numConfigs configs → android-raw fallback",
                )
                return raw?.let { UsbDescriptorDump(it, "android-raw (ep0-partial)", activeConfig) }
            }
            UsbDescriptorDump(out.toByteArray(), "ep0-control", activeConfig)
        } catch (e: Exception) {
            Log.e(TAG, "getFullDescriptors failed: ${e.message}")
            raw?.let { UsbDescriptorDump(it, "android-raw (ep0-error)", activeConfig) }
        } finally {
            conn.close()
        }
    }

    /**
     * bConfigurationValue из rawDescriptors. 0 — неизвестно или неоднозначно (разные значения).
     */
    private fun activeConfigFromBlob(blob: ByteArray): Int {
        // Walks the blob as length-prefixed descriptors; v holds the first bConfigurationValue
        // seen and mixed notes any disagreement.
        var v = -1; var mixed = false; var j = 0
        while (j + 2 <= blob.size) {
            val ln = blob[j].toInt() and 0xFF
            // Stops on a length under 2, which would not advance, or on a descriptor running past
            // the end.
            if (ln < 2 || j + ln > blob.size) break
            // Type 2 is a configuration descriptor; byte 5 is its bConfigurationValue. Two
            // configurations both with value 1 give 1, while values 1 and 2 give 0.
            if ((blob[j + 1].toInt() and 0xFF) == 2 && ln >= 9) {
                val c = blob[j + 5].toInt() and 0xFF
                if (v == -1) v = c else if (v != c) mixed = true
            }
            j += ln
        }
        return if (v > 0 && !mixed) v else 0
    }

    /** Generic control-IN descriptor read. [length]>=0 = прочитать ровно, -1 = из wTotalLength. */
    private fun controlReadDescriptor(
        conn: UsbDeviceConnection,
        type: Int,
        index: Int,
        length: Int = -1,
    ): ByteArray? {
        // A 9-byte read first fetches the header, enough for a configuration descriptor's
        // wTotalLength at bytes 2 and 3.
        val header = ByteArray(9)
        val hdrLen = conn.controlTransfer(
            0x80, 0x06, (type shl 8) or index, 0, header, header.size,
            DESCRIPTOR_TIMEOUT_MS,
        )
        if (hdrLen < 9) return null
        // With length -1 the size comes from the little-endian header, so bytes 0x64 and 0x00 give
        // 100. A fixed length skips that but still needs a 9-byte header reply.
        val total = if (length >= 0) length else (header[2].toInt() and 0xFF) or ((header[3].toInt() and 0xFF) shl 8)
        if (total < 9 || total > MAX_DESCRIPTOR_BYTES) return null
        val full = ByteArray(total)
        val got = conn.controlTransfer(
            0x80, 0x06, (type shl 8) or index, 0, full, total, DESCRIPTOR_TIMEOUT_MS,
        )
        // A short read counts as failure rather than a truncated result.
        return if (got == total) full else null
    }

    fun deviceNodeName(dac: UsbDac): String? {
        val device = findUsbDevice(dac.id)
        return device?.deviceName
    }

    private fun findUsbDevice(dacId: String): UsbDevice? {
        // Matching takes vendor and product id first, then prefers the device whose cleaned
        // product name equals the id's name. With two identical devices, the first in deviceList
        // wins.
        val (vid, pid, productName) = parseDeviceId(dacId) ?: return null
        val candidates = usbManager.deviceList.values
            .filter { it.vendorId == vid && it.productId == pid }
        return candidates.firstOrNull {
            // Both sides pass through sanitizeProductName, so a name containing colons compares
            // equal to its stored form with spaces.
            sanitizeProductName(it.productName) == productName
        } ?: candidates.firstOrNull()
    }

    private fun refresh() {
        val audioDevices = usbManager.deviceList.values
            .filter { isAudioDac(it) }
        val dacs = audioDevices
            .map { toUsbDac(it) }
            .sortedBy { it.displayName }

        _availableDacs.value = dacs
        // associate keeps the last entry when two DACs share an id, for example identical devices
        // with the same name.
        _permissionState.value = dacs.associate { it.id to hasPermission(it) }

        if (selectedDeviceId != null) {
            // An exact id match wins; otherwise any DAC with the same vendor and product id is
            // taken, so a changed or missing product name still resolves.
            _currentDac.value = dacs.find { it.id == selectedDeviceId }
                ?: dacs.find { dac ->
                    parseDeviceId(selectedDeviceId!!)?.let {
                        dac.vendorId == it.first && dac.productId == it.second
                    } ?: false
                }
        } else {
            _currentDac.value = null
        }
    }

    private fun usbDacFromId(id: String): UsbDac {
        // An unparseable id still yields a DAC holding the raw id, with zeroed numeric fields.
        val (vid, pid, productName) = parseDeviceId(id) ?: return UsbDac(id, "", 0, 0, false)
        return UsbDac(id, productName ?: "", vid, pid, false)
    }

    private fun isAudioDac(device: UsbDevice): Boolean {
        // A device counts as audio if either its device class or any one interface is the audio
        // class.
        if (device.deviceClass == UsbConstants.USB_CLASS_AUDIO) return true
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_AUDIO) return true
        }
        return false
    }

    private fun toUsbDac(device: UsbDevice): UsbDac {
        // The display name falls back to the manufacturer when the product name is blank. The id
        // is built from the raw product name, not this fallback.
        val name = device.productName.takeUnless { it.isNullOrBlank() }
            ?: device.manufacturerName.takeUnless { it.isNullOrBlank() }
            ?: ""
        return UsbDac(
            id = makeDeviceId(device.vendorId, device.productId, device.productName),
            name = name,
            vendorId = device.vendorId,
            productId = device.productId,
            hasAudioInterface = (0 until device.interfaceCount).any {
                device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO
            },
        )
    }

    companion object {
        private const val DESCRIPTOR_TIMEOUT_MS = 1000
        /**
         * Ceiling for a descriptor read, equal to the largest value a 16-bit wTotalLength can
         * hold.
         */
        private const val MAX_DESCRIPTOR_BYTES = 65535
        const val ACTION_USB_PERMISSION = "ru.minevo.USB_PERMISSION"

        private const val TAG = "UsbDacManager"

        /**
         * Colons become spaces, so the name can never split the colon-separated id; a blank name
         * becomes null.
         */
        private fun sanitizeProductName(name: String?): String? =
            name?.takeIf { it.isNotBlank() }?.replace(":", " ")

        fun makeDeviceId(vid: Int, pid: Int, productName: String?): String {
            val pn = sanitizeProductName(productName)
            // For example, 1234, 5678 and "A:B" give "1234:5678:A B", while a null name gives
            // "1234:5678".
            return if (pn != null) "$vid:$pid:$pn" else "$vid:$pid"
        }

        fun parseDeviceId(id: String): Triple<Int, Int, String?>? {
            val parts = id.split(":")
            if (parts.size < 2) return null
            val vid = parts[0].toIntOrNull() ?: return null
            val pid = parts[1].toIntOrNull() ?: return null
            // Everything after the second colon is rejoined, so "1234:5678:X:Y" parses to (1234,
            // 5678, "X:Y"). Fewer than two parts or non-numeric ids give null.
            val productName = if (parts.size >= 3) parts.drop(2).joinToString(":") else null
            return Triple(vid, pid, productName)
        }

    }
}
