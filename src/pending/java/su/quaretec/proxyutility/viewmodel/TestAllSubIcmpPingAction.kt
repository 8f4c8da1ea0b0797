/*
 * Shows a testing progress message, then calls pingOutbound for every server that has an outbound
 * config. It starts with the group matching groupId and then goes through the other groups in list
 * order.
 */
package su.quaretec.proxyutility.viewmodel

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ConfigGroupsCache

class TestAllSubIcmpPingAction(
    private val viewModel: MainViewModel,
    private val configGroups: List<ConfigGroupsCache>,
    private val groupId: String,
) {
    suspend fun run() = with(viewModel) {
        showProgress(R.string.connection_test_testing)

        configGroups.firstOrNull { it.groupId == groupId }
            ?.servers
            ?.forEach {
                // A server without an outboundBean is skipped, and the loop goes on with the next
                // one.
                val outbound = it.config.outboundBean ?: return@forEach
                pingOutbound(it.id, outbound)
            }

        configGroups
            .filter { it.groupId != groupId }
            .forEach { groups ->
                groups.servers.forEach {
                    val outbound = it.config.outboundBean ?: return@forEach
                    pingOutbound(it.id, outbound)
                }
            }
    }
}
