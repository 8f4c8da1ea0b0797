/*
 * Writes a provider id under the "current_provider_id" key through the StorageUtil held by a
 * lazily created SaveLastProviderIdUseCase, then reads it back before deciding on a further write.
 */
package su.quaretec.proxyutility.domain.last_provider_id

import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.StorageUtil

class LastProviderIdInteractor {
    val storageLazy = lazy { StorageUtil() }
    val useCaseLazy = lazy { SaveLastProviderIdUseCase() }

    fun saveProviderId(providerId: String) {
        val storageUtil = useCaseLazy.value.storageUtil
        storageUtil.value.putString("current_provider_id", providerId)
        val storedId = storageUtil.value.getString("current_provider_id")

        if (storedId != null) {
            // Searches the decoded subscriptions for one whose providerId differs from the stored
            // id, and the key is written again only when none is found.
            val otherSubscription = MmkvManager.decodeSubscriptions().firstOrNull {
                it.second.providerId != storedId
            }

            if (otherSubscription == null) {
                storageUtil.value.putString("current_provider_id", providerId)
            }
        } else {
            storageUtil.value.putString("current_provider_id", providerId)
        }
    }
}
