/*
 * Sends text entries to a TV, either over a raw TCP socket or through ApiManager. The socket path
 * moves to the IO dispatcher, connects with a timeout and writes the TV's uid followed by the
 * entries. It returns any non-cancellation error as a failed Result. The API path passes the
 * server's API URL and entries straight to ApiManager.sendConfigs.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import java.io.PrintWriter
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.util.ApiManager

class SendToTVClient(private val apiManager: ApiManager) {

    /**
     * Returns success only after the text is written and the socket is closed. A missing ip or
     * port becomes a failed ConnectException.
     */
    suspend fun sendDataToServerViaSocket(socketServerInfo: SocketServerInfo, dataToSend: Array<String>): Result<Unit> {
        return coroutineScope {
            withContext(Dispatchers.IO) {
                try {
                    Socket().use { socket ->
                        val address = socketServerInfo.ip
                        val port = socketServerInfo.port
                        // Without a host and port nothing is sent
                        if (address != null && port != null) {
                            // The timeout is in milliseconds, so 15_000 waits up to 15 seconds.
                            socket.connect(InetSocketAddress(address, port), 15_000)
                            // Auto-flush makes println write immediately; the TV's uid and all
                            // entries go as one newline-joined text.
                            PrintWriter(socket.getOutputStream(), true).use { out ->
                                out.println((listOf(socketServerInfo.uid) + dataToSend).joinToString(separator = "\n"))
                            }
                        } else throw ConnectException("no address of the TV")
                    }
                    Result.success(Unit)
                } catch (e: Throwable) {
                    // Rethrowing cancellation and interruption lets the caller's coroutine stop,
                    // instead of reporting an ordinary failure.
                    if (e is InterruptedException || e is CancellationException) {
                        throw e
                    }
                    Result.failure(e)
                }
            }
        }
    }

    suspend fun sendDataToServerViaApi(socketServerInfo: SocketServerInfo, dataToSend: Array<String>) =
        apiManager.sendConfigs(socketServerInfo.apiUrl(), *dataToSend)

}
