/*
 * Persists settings into the default MMKV store through lazily created use cases. saveSettings
 * writes routingEnable and, on first access, hands params to StoreExtraSettingsUseCase, while
 * storeHwidEnabled stores the hwid flag on the IO dispatcher.
 */
package su.quaretec.proxyutility.domain.store_setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.dto.MetaParams

class StoreSettingsInteractor {

    val baseSettingsLazy = lazy { StoreBaseSettingsUseCase() }
    val extraSettingsLazy = lazy { StoreExtraSettingsUseCase() }
    val hwidEnableLazy = lazy { StoreHWIDEnableUseCase() }

    suspend fun saveSettings(params: MetaParams, isFirstAccess: Boolean) {
        val baseSettings = baseSettingsLazy.value
        // A null routingEnable leaves the stored "pref_enable_rules" value untouched.
        params.routingEnable?.let { booleanValue ->
            baseSettings.mmkv.value.encode("pref_enable_rules", booleanValue)
        }

        // Extra settings are written only on first access. Later calls update routingEnable alone.
        if (isFirstAccess) {
            extraSettingsLazy.value.storeSettings(params)
        }
    }

    suspend fun storeHwidEnabled(isEnabled: Boolean): Boolean {
        val hwidEnable = hwidEnableLazy.value
        return withContext(Dispatchers.IO) {
            val alwaysEnable = hwidEnable.mmkv.value.decodeBool(
                "subscription_always_hwid_enable",
                false,
            )
            // A stored "subscription_always_hwid_enable" of true forces the flag on, so isEnabled
            // false with that key true still stores true.
            val isEnabledValue = isEnabled || alwaysEnable
            // Returns the result of MMKV encode, which reports whether the write succeeded.
            hwidEnable.mmkv.value.encode("pref_send_hwid_enabled_subscription", isEnabledValue)
        }
    }
}
