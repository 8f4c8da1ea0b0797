/*
 * Measures TCP latency to address and port, then passes the address and result straight to the
 * callback with no clamping or filtering.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

import su.quaretec.proxyutility.util.SpeedtestUtil

import unnamed.SharedLambda

class MainViewModelTcpPingScope(
    private val initialCallback: (String, Long?) -> Unit,
    private val address: String,
    private val port: Int,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val latency = SpeedtestUtil.tcpPing(address, port, SharedLambda(28))
        // The callback runs in the caller's context; nothing here switches dispatcher.
        initialCallback(address, latency)
    }
}
