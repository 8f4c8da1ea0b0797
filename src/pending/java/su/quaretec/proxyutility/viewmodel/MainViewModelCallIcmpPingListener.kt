/*
 * Turns PingListener events into coroutines launched on Dispatchers.Main in the given scope, so
 * the callback always gets the host plus a latency, or -1 after an exception.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.util.pingIcmp.PingListener

class MainViewModelCallIcmpPingListener(
    private val scope: CoroutineScope,
    private val callback: (String, Long?) -> Unit,
    private val host: String,
) : PingListener {
    override fun onPing(latency: Long) {
        // The raw latency goes through unchanged; negative values are clamped in
        // MainViewModelCallIcmpPingOnPing.
        scope.launchSafely(Dispatchers.Main, MainViewModelCallIcmpPingOnPing(callback, host, latency))
    }

    override fun onPingException() {
        scope.launchSafely(Dispatchers.Main, MainViewModelCallIcmpPingOnPingException(callback, host))
    }
}
