/*
 * Starts an ICMP ping of host with a listener bound to the running coroutine scope, so results
 * reach the callback.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

import su.quaretec.proxyutility.util.SpeedtestUtil

class MainViewModelCallIcmpPingScope(
    private val host: String,
    private val callback: (String, Long?) -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        SpeedtestUtil.pingIcmp(host, MainViewModelCallIcmpPingListener(coroutineScope, callback, host))
    }
}
