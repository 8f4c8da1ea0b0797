/*
 * Clears stored Firebase messages and then all MMKV storage in one coroutine on the application
 * scope; invoke returns without waiting for either step.
 */
package su.quaretec.proxyutility.domain

import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.firebase.FirebaseMessagingStore
import su.quaretec.proxyutility.util.MmkvManager

class StorageCleaner {

    private val firebaseStore by lazy {
        FirebaseMessagingStore.getInstance()
    }

    operator fun invoke() {
        HappApplication.applicationScope.launchSafely {
            firebaseStore.clearAllMessages()
            MmkvManager.storage().clearAll()
        }
    }
}
