/*
 * Downloads a URL to a file as a cold Flow of progress events, running on the IO dispatcher only
 * once it is collected. The body is written to "<path>_temp" and renamed to path only after the
 * stream ends, so an interrupted transfer never sits at the final path. Each chunk read emits a
 * PROGRESS event, followed by SUCCESS or FAILURE. Connection and stream errors become a single
 * FAILURE with zero counts. When Utils reports the SOCKS proxy as available, traffic is routed
 * through a loopback proxy on the port stored in settings.
 */
package su.quaretec.proxyutility.util

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import su.quaretec.proxyutility.dto.DownloadFilesInfo
import su.quaretec.proxyutility.util.enums.StateDownloadFile

object DownloadsUtil {

    /**
     * requestId is only copied into each event, so a collector can match events to its request.
     */
    fun downloadFile(requestId: Long, path: String, url: String): Flow<DownloadFilesInfo> =
        flow {
            val tmpPathFile = "${path}_temp"
            val tempFile = File(tmpPathFile)
            val file = File(path)
            var httpConn: HttpURLConnection? = null

            runCatching {
                val requestUrl = URL(url)
                httpConn =
                    if (Utils.isSocksProxyAvailable()) {
                        val proxy =
                            Proxy(
                                Proxy.Type.HTTP,
                                InetSocketAddress("127.0.0.1", SettingsUtils.getLocalProxyPort())
                            )
                        requestUrl.openConnection(proxy)
                    } else {
                        requestUrl.openConnection()
                    } as HttpURLConnection
                httpConn?.apply {
                    // Three minutes, 180000 ms, both for connecting and for each wait between
                    // reads.
                    connectTimeout = 1000 * 60 * 3
                    readTimeout = 1000 * 60 * 3
                }


                var progressValue: Long = 0
                // contentLength is -1 when the server sends no length, and the percentage guard
                // then reports 0 instead of dividing by a non-positive size.
                val fileSize = httpConn?.contentLength?.toLong() ?: 0

                // Reading inputStream sends the request, and HttpURLConnection throws here for
                // error statuses, so those responses end up in onFailure.
                httpConn?.inputStream?.use { inputStream ->
                    if (tempFile.parentFile?.exists()?.not() == true) {
                        tempFile.parentFile?.mkdirs()
                    }
                    if (tempFile.exists().not()) {
                        tempFile.createNewFile()
                    }
                    // Opening the stream truncates any temp file left by an earlier attempt, so
                    // old bytes are never appended to.
                    FileOutputStream(tmpPathFile).use { outputStream ->
                        if (httpConn?.responseCode == HttpURLConnection.HTTP_OK) {
                            val buffer = ByteArray(4096)
                            while (true) {
                                val bytesRead = inputStream.read(buffer)
                                if (bytesRead == -1) {
                                    break
                                }
                                // With fileSize 10000, after chunks of 4096 and 2048 bytes
                                // progressValue is 6144 and the reported percentage is 61.
                                progressValue += bytesRead
                                outputStream.write(buffer, 0, bytesRead)
                                emit(
                                    DownloadFilesInfo(
                                        requestId,
                                        StateDownloadFile.PROGRESS,
                                        progressValue,
                                        fileSize,
                                        if (fileSize > 0) (progressValue * 100 / fileSize).toInt() else 0,
                                    )
                                )
                            }
                            // SUCCESS goes out once the file is in place: the collector stops at it.
                            tempFile.renameTo(file)
                            emit(DownloadFilesInfo(requestId, StateDownloadFile.SUCCESS, progressValue, fileSize, 100))
                        } else {
                            // Statuses that do not throw but are not 200 produce FAILURE while
                            // keeping fileSize, and nothing is written.
                            emit(
                                DownloadFilesInfo(requestId, StateDownloadFile.FAILURE, 0, fileSize, 0)
                            )
                        }
                        outputStream.flush()
                    }
                }
            }.also {
                // Runs before onFailure, so the connection is released on success and on error
                // alike.
                httpConn?.disconnect()
            }.onFailure {
                if (
                    it is InterruptedException ||
                    it is CancellationException
                ) {
                    // Operators such as take stop collection by throwing a CancellationException
                    // out of emit. Rethrowing it avoids emitting FAILURE into a flow that has
                    // already been aborted.
                    throw it
                }
                val printErrors = false
                if (printErrors && !it.stackTraceToString().contains("util.protection")) it.printStackTrace()
                // Zero counts here mark a failure that happened before or during the transfer,
                // without any partial progress.
                emit(DownloadFilesInfo(requestId, StateDownloadFile.FAILURE, 0, 0, 0))
            }
        }.flowOn(Dispatchers.IO)
}
