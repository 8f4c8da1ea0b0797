/*
 * Checks an item's install id and then its provider id through the two check use cases, and maps
 * the install check result to this class's own ImportStatus. The install check runs only while the
 * item has no confirmed install id. A Restricted answer returns at once, so the provider check is
 * then skipped. The provider check runs only when the item reports it is needed. Both use cases
 * are built lazily on first use and reused across calls.
 */
package su.quaretec.proxyutility.domain.check_extra

import su.quaretec.proxyutility.dto.InstallId
import su.quaretec.proxyutility.dto.ProviderId
import su.quaretec.proxyutility.dto.SubscriptionExtraStatus
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.SubscriptionRestrictedStatus
import su.quaretec.proxyutility.util.ApiManager

class CheckExtraIdsInteractor {

    /**
     * Created on first access and reused by every later call on this interactor.
     */
    private val checkInstallIdUseCase = lazy {
        CheckInstallIdUseCase()
    }
    private val checkProviderIdUseCase = lazy {
        CheckProviderIdUseCase()
    }

    suspend fun checkInstallId(
        uid: String?,
        installId: String,
        item: SubscriptionItem,
        url: ApiManager.ApiBaseUrl,
    ): ImportStatus {
        // Maps the use case's nested ImportStatus one-to-one onto this class's ImportStatus.
        return when (checkInstallIdUseCase.value.invoke(installId, uid, item, url)) {
            CheckInstallIdUseCase.ImportStatus.Restricted -> ImportStatus.Restricted
            CheckInstallIdUseCase.ImportStatus.Success -> ImportStatus.Success
        }
    }

    suspend fun checkSubscriptionsWithUndefinedStatuses(
        url: ApiManager.ApiBaseUrl,
        function: (String, SubscriptionRestrictedStatus) -> Unit,
        callback: (String, SubscriptionExtraStatus) -> Unit
    ) {
        // The install-id pass is awaited before the provider pass starts, and each callback
        // receives a subscription guid with its status.
        checkInstallIdUseCase.value.checkSubscriptionsWithUnknownImportStatus(url, function)
        checkProviderIdUseCase.value.checkSubscriptionsWithUnknownExtraStatus(callback)
    }

    suspend operator fun invoke(
        item: SubscriptionItem,
        uid: String?,
        installId: String? = item.metaParams?.installId,
        providerId: String? = item.metaParams?.providerId,
        url: ApiManager.ApiBaseUrl = ApiManager.ApiBaseUrl.QLIMITED_LINK,
    ): ImportStatus {
        var result: ImportStatus = ImportStatus.Success
        installId?.let { id ->
            // Only checked while no install id has been confirmed for the item
            InstallId(id).takeIf {
                item.confirmedInstallId == null
            }?.value()?.let { validId ->
                result = checkInstallId(uid, validId, item, url)
                if (result == ImportStatus.Restricted) {
                    return ImportStatus.Restricted
                }
            }
        }
        providerId?.let { id ->
            ProviderId(id).takeIf {
                item.isProviderCheckNeeded()
            }?.value()?.let { validId ->
                checkProviderIdUseCase.value.invoke(validId, uid, item)
            }
        }
        // Reached whenever the install check did not restrict, whether or not either check ran.
        return ImportStatus.Success
    }

    sealed interface ImportStatus {
        data object Success : ImportStatus
        data object Restricted : ImportStatus
    }
}
