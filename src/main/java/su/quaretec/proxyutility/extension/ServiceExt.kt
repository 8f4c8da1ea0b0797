package su.quaretec.proxyutility.extension

import android.app.Service
import android.os.Build

/** Leaves the foreground state and removes its notification on every API level. */
fun Service.stopForegroundCompat() {
	// STOP_FOREGROUND_REMOVE exists from API 24; older levels need the boolean overload.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		stopForeground(Service.STOP_FOREGROUND_REMOVE)
	else @Suppress("DEPRECATION") // backward compatability
		stopForeground(true)
}
