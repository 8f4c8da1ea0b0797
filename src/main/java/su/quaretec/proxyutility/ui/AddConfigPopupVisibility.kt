/*
 * Decides whether the add-config menu item is visible from the selected server's subscription. The
 * item is hidden only when the config's subscription JSON parses to a locked SubscriptionItem and
 * the user has no premium. A null key, null subscription storage or blank JSON all leave the item
 * visible.
 */
package su.quaretec.proxyutility.ui

import android.view.MenuItem
import com.google.gson.reflect.TypeToken
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.Utils

fun updateAddConfigVisibility(
    configKey: String?,
    activity: MainActivity,
    addConfigItem: MenuItem
) {
    if (configKey != null) {
        val serverConfig = MmkvManager.decodeServerConfig(configKey)
        val json = activity.mmkvSubscriptions.value?.decodeString(serverConfig?.subscriptionId)
        // Null or blank JSON yields no subscription, so the item then falls through to visible.
        val subEnt = if (!json.isNullOrBlank()) {
            MainActivity.gson.fromJson<SubscriptionItem>(
                json,
                object : TypeToken<SubscriptionItem>() {}
            )
        } else {
            null
        }
        // For example, a locked subscription with hasPremium false hides the item, and with
        // hasPremium true shows it.
        if (subEnt != null && subEnt.isLocked) {
            if (!Utils.hasPremium()) {
                addConfigItem.isVisible = false
            } else {
                addConfigItem.isVisible = true
            }
        } else {
            addConfigItem.isVisible = true
        }
    } else {
        addConfigItem.isVisible = true
    }
}
