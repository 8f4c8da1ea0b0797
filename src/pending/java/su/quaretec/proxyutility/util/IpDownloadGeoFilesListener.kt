/*
 * Handles per-profile download results: a success is reported to the repository, while a failure
 * removes the profile from downloadingProfiles and resets the current profile only when it is the
 * failed one. Progress and finish events are ignored.
 */
package su.quaretec.proxyutility.util

import su.quaretec.proxyutility.dto.DownloadFilesInfo
import su.quaretec.proxyutility.util.interfaces.DownloadGeoFilesListener

class IpDownloadGeoFilesListener(
    val repository: RouteSettingsRepository
) : DownloadGeoFilesListener {
    override fun onInfo(info: DownloadFilesInfo) {}

    override fun onFileDone(profileName: String, success: Boolean) {
        if (success) {
            repository.onGeoFileDownloaded(profileName)
        } else {
            repository.downloadingProfiles.remove(profileName)
            if (repository.getCurrentProfile() == profileName) {
                repository.resetProfile()
            }
        }
    }

    override fun onFinished() {
        // no-op
    }
}
