/*
 * Holds a StorageUtil created lazily, on first read of storageUtil.
 */
package su.quaretec.proxyutility.domain.last_provider_id

import su.quaretec.proxyutility.util.StorageUtil

class LoadLastProviderIdUseCase {
    val storageUtil: Lazy<StorageUtil> = lazy {
        StorageUtil()
    }
}
