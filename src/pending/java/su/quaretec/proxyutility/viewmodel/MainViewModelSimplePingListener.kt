/*
 * Sends PingListener events to MainViewModel.applyPingResult instead of a callback. Each event
 * launches a coroutine on Dispatchers.Main in the given scope, keyed by the stored host string.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.util.pingIcmp.PingListener

class MainViewModelSimplePingListener(
    private val scope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val host: String,
) : PingListener {
    override fun onPing(latency: Long) {
        // The raw latency is passed on; MainViewModelSimplePingOnPing clamps negatives.
        scope.launchSafely(Dispatchers.Main, MainViewModelSimplePingOnPing(viewModel, host, latency))
    }

    override fun onPingException() {
        scope.launchSafely(Dispatchers.Main, MainViewModelSimplePingOnPingException(viewModel, host))
    }
}
