/*
 * After suspending for two seconds, this builds an informational alert from three string resources
 * and hands it to MessageUtil.sendToUi with code 122.
 */
package su.quaretec.proxyutility.util

import com.google.gson.Gson
import kotlinx.coroutines.delay
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.AlertMessageData
import su.quaretec.proxyutility.dto.enums.AlertType

suspend fun showCleanProfilesAlert() {
    // Suspends the calling coroutine instead of blocking its thread.
    delay(2000)

    // The alert goes out as "data:" followed by the Gson JSON of AlertMessageData.
    val title = RouteSettingsRepository.context.getString(R.string.routing_profiles_clean_title)
    val body = RouteSettingsRepository.context.getString(R.string.routing_profiles_clean)
    val ok = RouteSettingsRepository.context.getString(R.string.close)
    // The arguments are positional: title, body, then the close-button label.
    val alert = AlertMessageData(title, body, ok, AlertType.INFO)

    MessageUtil.sendToUi(
        RouteSettingsRepository.context,
        122,
        "data:" + Gson().toJson(alert)
    )
}
