/*
 * Starts the server's web flow in viewModelScope, which cancels it when the view model is cleared.
 */
package su.quaretec.proxyutility.feature.subscription_sync

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import su.quaretec.proxyutility.feature.send_to_tv.SendToTVServer

internal fun SubscriptionSyncViewModel.launchWebFlow(dialogFlow: SendToTVServer.Listener) {
    viewModelScope.launch {
        sendToTvServer.launchWebFlow(dialogFlow)
    }
}
