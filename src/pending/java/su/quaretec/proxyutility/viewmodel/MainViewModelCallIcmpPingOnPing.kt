package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

/**
 * Reports one ICMP reply to the callback under host. Example: 42 stays 42, 0 stays 0, -5 becomes
 * -1.
 */
class MainViewModelCallIcmpPingOnPing(
    private val callback: (String, Long?) -> Unit,
    private val host: String,
    private val latency: Long,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Anything at or below -1 is reported as a failed ping (-1)
        callback(host, latency.takeIf { it > -1 } ?: -1L)
    }
}
