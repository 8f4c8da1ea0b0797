/*
 * Records a failed ping by storing -1 for the host when the listener reports an exception.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope

class MainViewModelSimplePingOnPingException(
    private val viewModel: MainViewModel,
    private val host: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        viewModel.applyPingResult(host, -1L)
    }
}
