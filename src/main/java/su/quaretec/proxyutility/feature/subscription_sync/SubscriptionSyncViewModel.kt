/*
 * Holds a SendToTVServer resolved from Koin on first access, for the launch extension functions to
 * call.
 */
package su.quaretec.proxyutility.feature.subscription_sync

import androidx.lifecycle.ViewModel
import org.koin.java.KoinJavaComponent
import su.quaretec.proxyutility.feature.send_to_tv.SendToTVServer

class SubscriptionSyncViewModel : ViewModel() {

    val sendToTvServer: SendToTVServer by lazy {
        KoinJavaComponent.get<SendToTVServer>(SendToTVServer::class.java)
    }

}
