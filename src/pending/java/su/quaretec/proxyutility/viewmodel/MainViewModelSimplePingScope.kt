/*
 * Pings host over ICMP but reports under label. The listener, and so applyPingResult, receive
 * label as the key, not host.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

import su.quaretec.proxyutility.util.SpeedtestUtil

class MainViewModelSimplePingScope(
    private val host: String,
    private val viewModel: MainViewModel,
    private val label: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        SpeedtestUtil.pingIcmp(host, MainViewModelSimplePingListener(coroutineScope, viewModel, label))
    }
}
