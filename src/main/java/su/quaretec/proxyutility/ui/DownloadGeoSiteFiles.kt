package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.enums.GeoFileType

suspend fun RoutingRulesActivity.downloadGeoSiteFiles(cache: RouteSettingsCache)
{
    // Uses the geosite listener rather than the geoip one, matching the GEOSITE file type.
    downloadManager.downloadFiles(GeoFileType.GEOSITE, cache, listenerDownloadGeoSiteFile)
}
