package su.quaretec.proxyutility.util

import su.quaretec.proxyutility.dto.RouteSettingsCache

// The second value only triggers a new emission; the profiles are passed through unchanged
suspend fun routeSettingsCacheList(
    profiles: List<RouteSettingsCache>,
    @Suppress("UNUSED_PARAMETER") refreshTrigger: Long
): List<RouteSettingsCache> {
    return profiles
}
