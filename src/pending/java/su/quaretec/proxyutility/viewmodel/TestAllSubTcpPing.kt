/*
 * Saves a TCP ping result for each server whose cached config has an outbound, skipping the rest;
 * the group whose id equals subId comes first, then the others in list order.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ConfigGroupsCache

internal suspend fun testAllSubTcpPing(
    viewModel: MainViewModel,
    configGroups: List<ConfigGroupsCache>,
    subId: String
) {
    viewModel.showStatusMessage(R.string.connection_test_testing)

    // No config is built here: the cached outbound is used as is.
    configGroups.find { it.id == subId }?.servers?.forEach { serverCache ->
        serverCache.config.outboundBean?.let { outbound ->
            viewModel.saveTcpPingResult(serverCache.id, outbound)
        }
    }

    configGroups.filter { it.id != subId }.forEach { groupCache ->
        groupCache.servers.forEach { serverCache ->
            serverCache.config.outboundBean?.let { outbound ->
                viewModel.saveTcpPingResult(serverCache.id, outbound)
            }
        }
    }
}
