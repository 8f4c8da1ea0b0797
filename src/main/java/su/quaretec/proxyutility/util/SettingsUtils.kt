package su.quaretec.proxyutility.util

import com.tencent.mmkv.MMKV

/**
 * Settings the core config and the local proxies are built from. The core listens on 127.0.0.1
 * (every interface with pref_proxy_sharing_enabled): SOCKS on getSocksPort, HTTP on
 * getLocalProxyPort.
 */
object SettingsUtils {
    fun getStorage(): MMKV = MmkvManager.settingsStorage

    fun getSocksPort(): Int = 10808

    fun getLocalProxyPort(): Int = 10809

    /** The selected server's own config is run as is, also for share-link servers that carry one. */
    fun isCustomConfigEnabled(): Boolean = getStorage().decodeBool("pref_custom_config_enabled", false)
}
