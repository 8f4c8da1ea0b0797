/*
 * Asks the API whether a subscription is restricted, stores the answer on the item and saves it
 * through MmkvManager. On a restricted answer only importAllowed is cleared before saving.
 * Otherwise the install id is marked confirmed, and the provider info, status code and import flag
 * are copied from the status. A bulk variant forwards each successful per-guid status to the
 * caller's function.
 */
package su.quaretec.proxyutility.domain.check_extra

import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.domain.UidGenerator
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.SubscriptionRestrictedStatus
import su.quaretec.proxyutility.util.ApiManager
import su.quaretec.proxyutility.util.MmkvManager

class CheckInstallIdUseCase {

    sealed interface ImportStatus {
        data object Success : ImportStatus
        data object Restricted : ImportStatus
    }

    suspend operator fun invoke(
        installId: String,
        uid: String?,
        item: SubscriptionItem,
        url: ApiManager.ApiBaseUrl,
    ): ImportStatus {
        val result = HappApplication.instance.apiManager.checkSubscriptionRestricted(url, item)
        // A missing uid gets a freshly generated one, so the item is saved under a new key.
        val generatedUid = uid
            ?: UidGenerator.generateUid()
        val providerInfo = result.providerInfo()
        val status = result.status()

        // confirmedInstallId stays unset on this path, so the interactor checks this item again on
        // its next call.
        if (result.isRestricted()) {
            item.importAllowed = false
            MmkvManager.saveSubscription(
                item,
                generatedUid,
            )
            return ImportStatus.Restricted
        }
        // Once set, the interactor skips the install check for this item.
        item.confirmedInstallId = installId
        item.setProviderInfo(
            status
                ?.getOrNull()
                ?.providerId(), providerInfo
        )
        // A null or failed status leaves the status code, provider id and importAllowed as null.
        item.status =
            status
                ?.getOrNull()
                ?.statusCode()
        item.importAllowed = status?.getOrNull()?.importAllowed()
        MmkvManager.saveSubscription(
            item,
            generatedUid
        )
        return ImportStatus.Success
    }

    suspend fun checkSubscriptionsWithUnknownImportStatus(
        url: ApiManager.ApiBaseUrl,
        function: (String, SubscriptionRestrictedStatus) -> Unit,
    ) {
        HappApplication.instance
            .apiManager
            .checkAllSubscriptionsRestricted(
                url,
            ) { guid, _, statusResult ->
                statusResult.onSuccess { status ->
                    function(guid, status)
                }
            }
    }
}
