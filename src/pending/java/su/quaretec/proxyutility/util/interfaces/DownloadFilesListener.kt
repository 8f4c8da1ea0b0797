/*
 * Receives download info updates and a final success flag.
 */
package su.quaretec.proxyutility.util.interfaces

import su.quaretec.proxyutility.dto.DownloadFilesInfo

interface DownloadFilesListener {
    fun onInfo(info: DownloadFilesInfo)
    fun onFinished(success: Boolean)
}
