/*
 * Collapses TCP ping attempts into one latency for applyPingResult.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

class MainViewModelTcpPingResults(
    private val viewModel: MainViewModel,
    private val host: String,
    private val results: ArrayList<Long>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Best positive latency, or -1 when every attempt failed
        val bestLatency = results.filter { it > 0 }.minOrNull() ?: -1L
        viewModel.applyPingResult(host, bestLatency)
    }
}
