package su.quaretec.proxyutility.util.interfaces

import su.quaretec.proxyutility.dto.DownloadFilesInfo

interface DownloadGeoFilesListener {
    fun onProgress(info: DownloadFilesInfo)
    /**
     * Success is reported per file here; onStarted carries no flag.
     */
    fun onFinished(profileName: String, isSuccess: Boolean)
    fun onStarted()
}
