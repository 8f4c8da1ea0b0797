package su.quaretec.proxyutility.feature.subscription_sync

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun SubscriptionSyncViewModel.launchMobileFlow(dialogFlow: SubscriptionSyncMobileFlowDialog) {
    // The flow runs in viewModelScope and is cancelled when the ViewModel is cleared.
    viewModelScope.launch {
        sendToTvServer.launchMobileFlow(dialogFlow)
    }
}
