package ru.minevo.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/** Registers [receiver] unexported: it gets system broadcasts and this app's own. */
internal fun Context.safeRegisterReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
}

/** Unregisters [receiver]; one that is not registered is ignored. */
internal fun Context.safeUnregisterReceiver(receiver: BroadcastReceiver) {
    runCatching { unregisterReceiver(receiver) }
}
