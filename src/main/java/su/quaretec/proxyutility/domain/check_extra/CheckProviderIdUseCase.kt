/*
 * Fetches extra details for a subscription, copies the provider info and status code onto the item
 * and saves it. The check time is stamped only when the status succeeded. A bulk variant passes
 * every guid and status from the API to a callback.
 */
package su.quaretec.proxyutility.domain.check_extra

import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.domain.UidGenerator
import su.quaretec.proxyutility.dto.SubscriptionExtraStatus
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.util.MmkvManager

class CheckProviderIdUseCase {

    suspend operator fun invoke(
        providerId: String,
        uid: String?,
        item: SubscriptionItem,
    ) {
        val result = HappApplication.instance
            .apiManager
            .checkSubscriptionExtra(item)
        val providerInfo = result.providerInfo()
        val status = result.status()
        // Uses the caller's providerId, not one taken from the response.
        item.setProviderInfo(providerId, providerInfo)
        item.status =
            status
                ?.getOrNull()
                ?.statusCode()
        if (status?.isSuccess == true) {
            // A failed or null status leaves the previous timestamp in place.
            item.providerCheckedAt = System.currentTimeMillis()
        }
        // The item is saved even when the status failed. Without a uid it is saved under a new one.
        MmkvManager.saveSubscription(
            item,
            uid ?: UidGenerator.generateUid(),
        )
    }

    suspend fun checkSubscriptionsWithUnknownExtraStatus(
        callback: (String, SubscriptionExtraStatus) -> Unit,
    ) {
        HappApplication.instance
            .apiManager
            .checkAllSubscriptionsExtra { guid, status ->
                callback(guid, status)
            }
    }
}
