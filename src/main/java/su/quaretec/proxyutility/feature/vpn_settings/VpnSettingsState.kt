/*
 * Observable state with a VPN enabled flag that starts as false.
 */
package su.quaretec.proxyutility.feature.vpn_settings

import androidx.databinding.BaseObservable

class VpnSettingsState : BaseObservable() {
    var vpnEnabled: Boolean = false
}
