/*
 * Registers a broadcast receiver by branching on the runtime API level: API 33 and above go
 * through ReceiverApi33, and older versions call ContextWrapper.registerReceiver directly.
 */
package su.quaretec.proxyutility.extension

import android.content.BroadcastReceiver
import android.content.ContextWrapper
import android.content.IntentFilter
import android.os.Build

import unnamed.ReceiverApi33

fun ContextWrapper.registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= 33) {
        ReceiverApi33.registerReceiver(this, receiver, filter)
    } else {
        registerReceiver(receiver, filter)
    }
}
