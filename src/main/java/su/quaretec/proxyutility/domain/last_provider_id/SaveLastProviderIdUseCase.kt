/*
 * Holds a lazily created StorageUtil, through which LastProviderIdInteractor writes the provider
 * id.
 */
package su.quaretec.proxyutility.domain.last_provider_id

import su.quaretec.proxyutility.util.StorageUtil

class SaveLastProviderIdUseCase {
    val storageUtil: Lazy<StorageUtil> = lazy {
        StorageUtil()
    }

    companion object
}
