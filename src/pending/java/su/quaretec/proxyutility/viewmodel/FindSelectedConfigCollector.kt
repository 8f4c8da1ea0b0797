/*
 * Reduces each emitted list of config groups to a single group, or null, before passing it
 * downstream.
 */
package su.quaretec.proxyutility.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import su.quaretec.proxyutility.dto.ConfigGroupsCache

private class FindSelectedConfigCollector(
    private val downstream: FlowCollector<ConfigGroupsCache?>
) : FlowCollector<List<ConfigGroupsCache>> {
    /**
     * Groups with no subscription still pass the enabled check, because null is unequal to false.
     */
    override suspend fun emit(value: List<ConfigGroupsCache>) {
            downstream.emit(
                value.firstOrNull { cache ->
                    // 第一个订阅标记不为 false 且含有选中服务器的分组，没有则发出 null
                    cache.getSubscription()?.enabled != false && cache.getServers().any { it.isSelected() }
                }
            )
        }
}
