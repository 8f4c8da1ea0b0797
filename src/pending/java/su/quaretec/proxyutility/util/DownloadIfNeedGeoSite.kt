/*
 * Decides whether a profile's GeoSite file needs fetching, then records that, optionally clears
 * the profile's geo cache and starts the download with the repository's site listener.
 */
package su.quaretec.proxyutility.util

import kotlin.jvm.internal.Ref
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.enums.GeoFileType

suspend fun downloadIfNeedGeoSite(
    profileFile: RouteSettingsCache,
    hasGeoFiles: Ref.BooleanRef,
    forceDownload: LinkedHashMap<GeoFileType, Boolean>,
    filesWasDownloading: LinkedHashMap<GeoFileType, Boolean>,
    clearCash: Boolean,
    repository: RouteSettingsRepository
) {
    val lastFileChecked = profileFile.routingSettings.geoSiteUpdatedAt ?: 0L
    val timeInterval = profileFile.routingSettings.updatedAt ?: 0L
    // Null timestamps count as 0: null against 7 gives 0 < 7, so an update is due; both null gives
    // 0 < 0, so none is.
    val hasUpdates = lastFileChecked < timeInterval

    // Download when flagged, forced for this file type, or the stored file is older than the settings
    if (hasGeoFiles.element || forceDownload[GeoFileType.GEOSITE] == true || hasUpdates) {
        // Set before the download starts, whatever its outcome.
        filesWasDownloading[GeoFileType.GEOSITE] = true
        if (clearCash) {
            repository.clearGeoFilesCache(profileFile.name)
        }

        repository.downloadGeoFilesManager.downloadFiles(
            fileType = GeoFileType.GEOSITE,
            file = profileFile,
            downloadListener = repository.siteDownloadGeoFilesListener
        )
    }
}
