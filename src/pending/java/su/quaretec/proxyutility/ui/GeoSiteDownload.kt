package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.enums.GeoFileType

/**
 * Starts the geosite download for this profile, reporting to geoSiteListener.
 */
suspend fun RoutingRulesActivity.downloadGeoSites(cache: RouteSettingsCache)
= downloadManager.downloadFiles(GeoFileType.GEOSITE, cache, geoSiteListener)
