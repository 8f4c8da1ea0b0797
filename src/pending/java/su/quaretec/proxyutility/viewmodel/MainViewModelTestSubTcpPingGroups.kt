/*
 * Shows the testing message, then asks the model to update the TCP delay of each server in the
 * group that has an outbound bean.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ConfigGroupsCache

suspend fun testSubTcpPingGroups(
    model: MainViewModel,
    group: ConfigGroupsCache,
) {
    model.showTestingMessage(R.string.connection_test_testing)

    for (server in group.servers) {
        val outbound = server.config.outboundBean ?: continue
        model.updateServerTcpDelay(server.guid, outbound)
    }
}
