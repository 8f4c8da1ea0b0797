/*
 * Shows the testing message, then for each server in the group asks XRayConfigUtil.getConfig for a
 * result and records its delay on the model only when that result reports success.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.util.XRayConfigUtil

suspend fun testSubRealPing(
    model: MainViewModel,
    group: ConfigGroupsCache,
) {
    model.showTestingMessage(R.string.connection_test_testing)

    for (server in group.servers) {
        XRayConfigUtil.getConfig(model.config(), server.guid).let { result ->
            if (result.success) {
                model.updateServerDelay(server.guid, result.delay)
            }
        }
    }
}
