package su.quaretec.proxyutility.feature.subscription_sync

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun SubscriptionSyncViewModel.launchWebFlow(dialogFlow: SubscriptionSyncWebFlowDialog) {
    // The web flow is cancelled when the ViewModel is cleared.
    viewModelScope.launch {
        sendToTvServer.launchWebFlow(dialogFlow)
    }
}
