/*
 * Key strings for the stored per-app proxy package set and mode index.
 */
package su.quaretec.proxyutility

class AppConfig {
    companion object {
        const val PREF_PER_APP_PROXY_SET = "pref_per_app_proxy_set"

        const val PREF_PER_APP_PROXY_MODE = "perAppProxyMode"

    }
}
