package su.quaretec.proxyutility.util.interfaces

import su.quaretec.proxyutility.dto.DownloadFilesInfo

interface DownloadGeoFilesListener {
    fun onInfo(info: DownloadFilesInfo)
    /**
     * Success is reported per file here; onFinished carries no flag.
     */
    fun onFileDone(fileName: String, success: Boolean)
    fun onFinished()
}
