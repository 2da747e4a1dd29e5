package ru.minevo.usb

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether the app starts when a USB device is attached: the manifest's activity alias with the
 * USB_DEVICE_ATTACHED filter is enabled or disabled.
 */
object UsbAttachComponentState {
    private const val ALIAS = "ru.minevo.UsbAttachActivity"

    fun apply(context: Context, enabled: Boolean) {
        val state = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context.packageName, ALIAS),
            state,
            PackageManager.DONT_KILL_APP,
        )
    }
}
