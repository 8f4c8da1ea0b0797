/*
 * Measures the TCP delay to a host and port, then reports it under the given tag.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.util.SpeedtestUtil
import unnamed.LambdaGroup

internal suspend fun CoroutineScope.tcpPingAndReport(
    host: String,
    port: Int,
    viewModel: MainViewModel,
    tag: String,
) {
    val delay = SpeedtestUtil.tcpPing(host, port, LambdaGroup(28))
    // showTcpPing runs in a new coroutine on Main, so this function returns without waiting for
    // it.
    launchSafely(Dispatchers.Main) {
        viewModel.showTcpPing(tag, delay)
    }
}
