/*
 * Lets callers reach a DownloadFilesService and stop its download.
 */
package su.quaretec.proxyutility.service

interface DownloadFilesServiceControl {
    fun getService(): DownloadFilesService

    fun stopDownload()
}
