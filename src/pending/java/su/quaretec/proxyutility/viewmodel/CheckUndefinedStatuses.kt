package su.quaretec.proxyutility.viewmodel

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import su.quaretec.proxyutility.dto.SubscriptionExtraStatus
import su.quaretec.proxyutility.dto.SubscriptionRestrictedStatus
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.util.ApiManager
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.Utils

suspend fun MainViewModel.checkSubscriptionsWithUndefinedStatuses(baseUrl: ApiManager.ApiBaseUrl) {
    checkExtraIdsInteractor.value.checkExtraIds(
        baseUrl,
        this::changeSubRestrictedStatus,
        this::changeSubExtraStatus,
    )
}

private fun MainViewModel.changeSubRestrictedStatus(subId: String, status: SubscriptionRestrictedStatus) {
    viewModelScope.launchSafely(Dispatchers.IO) {
        // An unknown id still republishes and refreshes the list before stopping.
        val itemToSave = subscriptions.find { it.getSubId() == subId } ?: run {
            subscriptionsState.k(subscriptions)
            refresh()
            return@launchSafely
        }

        if (!status.isAvailable) {
            // Read before any server is removed; it decides below whether the selection must
            // reload.
            val subscriptionLoadStatus = loadStatus()
            val selectedServer = settingsMmkv()?.decodeString("SELECTED_SERVER")
            subscriptions.find { it.getSubId() == subId }?.getServers()?.let { servers ->
                for (config in servers) {
                    // Clear the stored selection when it points at a server being deleted.
                    if (selectedServer == config.getServerId()) {
                        settingsMmkv()?.remove("SELECTED_SERVER")
                    }
                    serverIds.remove(config.getServerId())
                    MmkvManager.removeServer(config.getServerId())
                }
                if (serverIds.isEmpty()) {
                    removedKeys.remove("" to null)
                }
            }

            if (subscriptionLoadStatus?.getSubId() == subId) {
                Utils.reloadSelection(selectedGroupId())
            }
        }

        // Restriction, extra status and availability are saved together as one JSON record under
        // the subscription id.
        itemToSave.getSubscription()?.let { toSave ->
            subscriptionStore().encode(subId, Gson().toJson(toSave.apply {
                setRestriction(status.message, ApiManager.getHashedDomain(this).getOrNull()?.getHash())
                extraStatus = status.extraStatusCode
                isActive = status.isAvailable
            }))
        }

        subscriptionsState.k(subscriptions)
        refresh()
    }
}

private fun MainViewModel.changeSubExtraStatus(subId: String, status: SubscriptionExtraStatus) {
    // Runs on the caller's thread, unlike the restricted path. An unknown id skips saving, but the
    // list is still republished.
    val index = subscriptions.indexOfFirst { it.getSubId() == subId }
    if (index >= 0) {
        subscriptions[index].getSubscription()?.let { toSave ->
            subscriptionStore().encode(subId, Gson().toJson(toSave.apply {
                extraStatus = status.code
                // Check time in epoch milliseconds.
                extraStatusCheckedAt = System.currentTimeMillis()
            }))
        }
    }

    subscriptionsState.k(subscriptions)
}
