/*
 * Starts the anti-filter proxy service and waits for it to report that it is running. Fragment
 * settings from the subscription item and an optional DNS mapping travel to the service as intent
 * extras. The function then watches the view model's anti-filter state. It returns true when
 * STARTED was not seen within five seconds, so callers read true as failure.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.os.Build
import androidx.lifecycle.Observer
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.service.XRayAntiFilterService
import su.quaretec.proxyutility.service.XRayAntiFilterServiceManager
import su.quaretec.proxyutility.util.enums.XRayLogType
import su.quaretec.proxyutility.viewmodel.MainViewModel

internal suspend fun checkAntiFilterStarted(
    activity: MainActivity,
    subItem: SubscriptionItem,
    dnsMapping: HashMap<String, String>?
): Boolean {
    val antiFilter = subItem.fragment
    // Sets the core log level to NONE before the service starts.
    XRayAntiFilterServiceManager.settingsStorage.value?.encode("pref_core_loglevel", XRayLogType.NONE.format)
    val intent = Intent(activity.applicationContext, XRayAntiFilterService::class.java)
    // Fragment extras are added only when the item has a fragment.
    antiFilter?.let {
        intent.putExtra("packets", it.packets)
        intent.putExtra("length", it.length)
        intent.putExtra("interval", it.interval)
    }
    dnsMapping?.let {
        intent.putExtra("dnsMapping", it)
    }
    // Above N_MR1, meaning API 26 and later, a service started from the app must be started as a
    // foreground service.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
        activity.startForegroundService(intent)
    } else {
        activity.startService(intent)
    }
    val antiFilterState = activity.mainViewModel.antiFilterState
    var state: MainViewModel.AntiFilterState? = null
    // Wait up to five seconds for the service to report that it has started
    withTimeoutOrNull(5000L) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val observer = object : Observer<MainViewModel.AntiFilterState> {
                // LiveData hands an already-held value to a new observer at once, so a service
                // that has already started resumes this immediately.
                override fun onChanged(value: MainViewModel.AntiFilterState) {
                    state = value
                    if (value == MainViewModel.AntiFilterState.STARTED) {
                        antiFilterState.removeObserver(this)
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
            }
            antiFilterState.observeForever(observer)
            // Removes the observer if the timeout cancels the wait, so it does not stay
            // registered.
            continuation.invokeOnCancellation { antiFilterState.removeObserver(observer) }
        }
    }
    // If no state arrived, state stays null and the result is true.
    return state != MainViewModel.AntiFilterState.STARTED
}
