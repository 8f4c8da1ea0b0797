/*
 * Gives the subscription settings screen a default MMKV instance and a Koin
 * StoreSettingsInteractor, both created on first access, plus one state object.
 */
package su.quaretec.proxyutility.feature.subscription_settings

import androidx.lifecycle.ViewModel
import com.tencent.mmkv.MMKV
import org.koin.java.KoinJavaComponent
import su.quaretec.proxyutility.domain.store_setting.StoreSettingsInteractor

class SubscriptionSettingsViewModel : ViewModel() {

    val mmkv: MMKV by lazy {
        MMKV.defaultMMKV()
    }

    val storeInteractor: StoreSettingsInteractor by lazy {
        KoinJavaComponent.get<StoreSettingsInteractor>(StoreSettingsInteractor::class.java)
    }

    val state = SubscriptionSettingsState()
}
