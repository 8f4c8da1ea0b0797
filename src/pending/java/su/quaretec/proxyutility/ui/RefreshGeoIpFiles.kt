package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.enums.GeoFileType

suspend fun RoutingRulesActivity.refreshGeoIpFiles(cache: RouteSettingsCache)
{
    // The same call as downloadGeoIpFiles, with the same GEOIP type and listener.
    downloadManager.downloadFiles(GeoFileType.GEOIP, cache, geoIpListener)
}
