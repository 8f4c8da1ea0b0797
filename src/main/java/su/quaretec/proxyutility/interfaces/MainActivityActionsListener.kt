package su.quaretec.proxyutility.interfaces

import su.quaretec.proxyutility.dto.ResultImportProfile

/**
 * Receives a geo-file check after a profile import, and the run without routing.
 */
interface MainActivityActionsListener {
    fun checkDownloadGeoFiles(profile: ResultImportProfile?)

    fun onRunWithoutRouting()
}
