/*
 * Cached server configs grouped per subscription id, expanded and unpinned by default.
 */
package su.quaretec.proxyutility.dto

data class ConfigGroupsCache(
	val subId: String,
	val subscriptionItem: SubscriptionItem?,
	val configs: List<ServersCache>,
	var isExpand: Boolean = true,
	val isPinned: Boolean = false,
)
