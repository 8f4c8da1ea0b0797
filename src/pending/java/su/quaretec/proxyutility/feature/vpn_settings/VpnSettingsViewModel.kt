/*
 * Holds a lazily created default MMKV instance and the VPN settings state.
 */
package su.quaretec.proxyutility.feature.vpn_settings

import androidx.lifecycle.ViewModel
import com.tencent.mmkv.MMKV

class VpnSettingsViewModel : ViewModel() {

    val lazyVpn by lazy {
        MMKV.defaultMMKV()
    }

    val state = VpnSettingsState()

}
