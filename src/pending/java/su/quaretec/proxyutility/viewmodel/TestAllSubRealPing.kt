/*
 * Runs a real-ping pass over servers in every given group, saving a result only when the server's
 * config builds successfully; the group whose id equals subId is tested first, then the others in
 * list order.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.util.XRayConfigUtil

internal suspend fun testAllSubRealPing(
    viewModel: MainViewModel,
    configGroups: List<ConfigGroupsCache>,
    subId: String
) {
    viewModel.showStatusMessage(R.string.connection_test_testing)

    // With no match, only the loop below runs; with duplicate ids, only the first match runs and
    // the rest are skipped.
    val clickedGroup = configGroups.find { it.id == subId }
    clickedGroup?.servers?.forEach { serverCache ->
        val result = XRayConfigUtil.buildConfig(viewModel.application, serverCache.id)
        if (result.success) {
            viewModel.saveRealPingResult(serverCache.id, result.json)
        }
    }

    configGroups.filter { it.id != subId }.forEach { groupCache ->
        groupCache.servers.forEach { serverCache ->
            val result = XRayConfigUtil.buildConfig(viewModel.application, serverCache.id)
            if (result.success) {
                viewModel.saveRealPingResult(serverCache.id, result.json)
            }
        }
    }
}
