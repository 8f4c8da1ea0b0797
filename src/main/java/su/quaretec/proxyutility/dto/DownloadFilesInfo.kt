package su.quaretec.proxyutility.dto

import su.quaretec.proxyutility.util.enums.StateDownloadFile

/**
 * One download event: bytes downloaded of total, and progress in percent.
 */
data class DownloadFilesInfo(
    val requestId: Long,
    val state: StateDownloadFile,
    val downloaded: Long,
    val total: Long,
    val progress: Int,
)
