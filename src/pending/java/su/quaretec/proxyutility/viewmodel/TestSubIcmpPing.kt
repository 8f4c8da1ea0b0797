/*
 * Saves an ICMP ping result for each server in one group whose cached config has an outbound; the
 * other servers are skipped.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ConfigGroupsCache

internal suspend fun testSubIcmpPing(viewModel: MainViewModel, group: ConfigGroupsCache) {
    viewModel.showStatusMessage(R.string.connection_test_testing)

    group.servers.forEach { serverCache ->
        serverCache.config.outboundBean?.let { outbound ->
            viewModel.saveIcmpPingResult(serverCache.id, outbound)
        }
    }
}
