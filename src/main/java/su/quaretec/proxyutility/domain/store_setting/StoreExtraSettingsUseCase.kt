/*
 * Copies the settings carried in a subscription's meta params into the default MMKV store. Only
 * the fields written in storeSettings are saved; all other MetaParams fields are ignored here.
 */
package su.quaretec.proxyutility.domain.store_setting

import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.AppConfig
import su.quaretec.proxyutility.dto.MetaParams

class StoreExtraSettingsUseCase {

    /**
     * Declared as a Lazy, so MMKV.defaultMMKV() runs on the first read of mmkv.value, inside the
     * first storeSettings call, and that instance is reused afterwards.
     */
    val mmkv = lazy { MMKV.defaultMMKV() }

    /**
     * Writes the app settings a subscription's meta params set, under the keys the settings are
     * read from. A null param leaves its setting as it is.
     */
    fun storeSettings(params: MetaParams) {
        val store = mmkv.value
        params.subscriptionAutoConnect?.let { store.encode("pref_connect_on_open_subscription", it) }
        params.subscriptionPingOnOpenEnabled?.let { store.encode("pref_ping_on_open_subscription", it) }
        // Stored as the enum ordinal, so reordering or inserting SubscriptionAutoConnectType
        // constants changes which value a saved number reads back as; the same holds for
        // PerAppProxyMode below.
        params.subscriptionAutoConnectType?.let { store.encode("pref_connect_to_subscription", it.ordinal) }
        params.subscriptionAutoUpdateOpenEnable?.let { store.encode("pref_open_auto_update_subscription", it) }
        params.subscriptionSendHwidEnabled?.let { store.encode("pref_send_hwid_enabled_subscription", it) }
        params.subscriptionAlwaysHwidEnable?.let { store.encode("subscription_always_hwid_enable", it) }
        params.fragmentationEnable?.let { store.encode("pref_fragment_enabled", it) }
        params.fragmentationType?.let { store.encode("pref_fragment_type", it) }
        params.fragmentationPackets?.let { store.encode("pref_fragment_packets", it) }
        params.fragmentationLength?.let { store.encode("pref_fragment_length", it) }
        params.fragmentationInterval?.let { store.encode("pref_fragment_interval", it) }
        params.resolveAddressServerDnsIp?.let { store.encode("pref_resolve_server_before_start_dns_ip", it) }
        params.resolveAddressServerDnsDomain?.let { store.encode("pref_resolve_server_before_start_dns_domain", it) }
        params.perAppProxyMode?.let { store.encode(AppConfig.PREF_PER_APP_PROXY_MODE, it.ordinal) }
        // Converted to a set for MMKV's string-set encode, so duplicate package names collapse and
        // list order is lost.
        params.perAppProxyList?.let { store.encode(AppConfig.PREF_PER_APP_PROXY_SET, it.toSet()) }
    }
}
