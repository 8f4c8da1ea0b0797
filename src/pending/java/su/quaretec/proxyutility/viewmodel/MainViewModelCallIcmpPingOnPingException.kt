/*
 * Reports a failed ICMP ping by handing the callback the host with the failure value -1.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

class MainViewModelCallIcmpPingOnPingException(
    private val callback: (String, Long?) -> Unit,
    private val host: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        callback(host, -1L)
    }
}
