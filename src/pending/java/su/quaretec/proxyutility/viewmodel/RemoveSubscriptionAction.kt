/*
 * Removes a subscription from storage and from the view model's in-memory lists. It saves the
 * provider id, may call the updater, and removes each server through removeServer. It then deletes
 * the stored entries, drops the subscription from ids and configGroupList, and publishes the new
 * list.
 */
package su.quaretec.proxyutility.viewmodel

import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.service.SubscriptionUpdater
import su.quaretec.proxyutility.util.MmkvManager

class RemoveSubscriptionAction(
    private val subscriptionId: String,
    private val viewModel: MainViewModel,
) {
    suspend fun run() = with(viewModel) {
        // The provider id is read here, before the stored entry is deleted further down.
        MmkvManager.decodeSubscription(subscriptionId)?.providerId?.let {
            lastProviderIdInteractor.save(it)
        }

        val index = configGroupList.indexOfFirst { it.groupId == subscriptionId }
        val configGroupsCache = configGroupList.getOrNull(index)

        // A missing group or interval counts as 0, so only a positive interval calls the updater.
        if ((configGroupsCache?.subscription?.headerParams?.updateInterval?.toInt() ?: 0) > 0) {
            SubscriptionUpdater.update(subscriptionId)
        }

        // Collect the server ids first, then remove each server
        configGroupList.toList()
            .firstOrNull { it.groupId == subscriptionId }
            ?.servers
            ?.map { it.id }
            ?.forEach { id ->
                removeServer(id, false)
            }

        (MmkvManager.defaultMmkv() as MMKV?)?.remove(subscriptionId)
        MmkvManager.removeItem(subscriptionId)

        // Only the first matching entry is removed from each list, and a missing entry leaves the
        // list unchanged.
        ids.withIndex()
            .firstOrNull { it.value.first == subscriptionId }
            ?.index
            ?.let { ids.removeAt(it) }
        configGroupList.withIndex()
            .firstOrNull { it.value.groupId == subscriptionId }
            ?.index
            ?.let { configGroupList.removeAt(it) }

        notifyChanged()
        liveConfigGroups.postValue(configGroupList)
    }
}
