/*
 * Refreshes the geo file status on the routing rules screen: the last-updated texts for GeoIP and
 * GeoSite, plus an indicator shown only when the repository reports geo files.
 */
package su.quaretec.proxyutility.ui

import androidx.core.view.isVisible
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.enums.GeoFileType

fun RoutingRulesActivity.updateGeoFileInfo(cache: RouteSettingsCache) {
  binding.tvGeoipInfo.text = RoutingRulesActivity.getLastUpdatedText(
    this,
    cache,
    GeoFileType.GEOIP
  )
  binding.tvGeositeInfo.text = RoutingRulesActivity.getLastUpdatedText(
    this,
    cache,
    GeoFileType.GEOSITE
  )
  binding.geoFilesIndicator.isVisible = repository.hasGeoFiles(cache)
}
