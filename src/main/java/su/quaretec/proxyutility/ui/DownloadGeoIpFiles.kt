package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.enums.GeoFileType

suspend fun RoutingRulesActivity.downloadGeoIpFiles(cache: RouteSettingsCache)
{
    // Downloads GEOIP files for this cache, reporting through listenerDownloadGeoIpFile.
    downloadManager.downloadFiles(GeoFileType.GEOIP, cache, listenerDownloadGeoIpFile)
}
