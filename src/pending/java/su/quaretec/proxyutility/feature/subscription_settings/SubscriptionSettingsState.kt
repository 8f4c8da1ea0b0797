/*
 * Observable subscription settings that start with auto update and notifications off, HWID on, and
 * auto connect set to LAST_USED.
 */
package su.quaretec.proxyutility.feature.subscription_settings

import androidx.databinding.BaseObservable
import su.quaretec.proxyutility.dto.enums.SubscriptionAutoConnectType

class SubscriptionSettingsState : BaseObservable() {
    var autoUpdate: Boolean = false
    var showNotifications: Boolean = false
    var hwidEnabled: Boolean = true
    var autoConnectType: SubscriptionAutoConnectType = SubscriptionAutoConnectType.LAST_USED
}
