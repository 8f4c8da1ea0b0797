/*
 * Saves the HWID flag through the store interactor in a coroutine scoped to viewModelScope.
 */
package su.quaretec.proxyutility.feature.subscription_settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun SubscriptionSettingsViewModel.setHWIDEnabled(value: Boolean) {
    viewModelScope.launch {
        storeInteractor.storeHwidEnabled(value)
    }
}
