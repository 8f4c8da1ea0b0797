/*
 * Context helpers that detect television UI mode through the system UI mode service and register
 * broadcast receivers across API levels.
 */
package su.quaretec.proxyutility.extension

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build

/** Checks whether the device runs in television UI mode. */
fun Context.isTv(): Boolean {
	val uiMode = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
	return uiMode == Configuration.UI_MODE_TYPE_TELEVISION
}

fun Context.registerReceiverCompat(
	receiver: BroadcastReceiver,
	intentFilter: IntentFilter?
) {
	// Android 13 added the export flag argument, and passing RECEIVER_EXPORTED lets other apps
	// deliver broadcasts to this receiver.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
	} else {
		registerReceiver(receiver, intentFilter)
	}
}
