package su.quaretec.proxyutility.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.dto.RouteSettingsCache

/**
 * The routing profiles. So far only what the core start reads: the active profile, kept as JSON
 * under "pref_routing_profile" in the settings store; load() also leaves it in cache.
 */
class RouteSettingsRepository {
    companion object {
        var cache: RouteSettingsCache? = null

        fun load(storage: MMKV = MmkvManager.settingsStorage): RouteSettingsCache? =
            storage.decodeString("pref_routing_profile")?.takeIf { it.isNotBlank() }
                ?.let { Gson().fromJson(it, RouteSettingsCache::class.java) }.also { cache = it }
    }
}
