/*
 * Stores one reported ping latency in the view model.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

class MainViewModelSimplePingOnPing(
    private val viewModel: MainViewModel,
    private val host: String,
    private val latency: Long,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Negative values become -1: 42 stays 42, 0 stays 0, -7 becomes -1.
        viewModel.applyPingResult(host, latency.takeIf { it > -1 } ?: -1L)
    }
}
