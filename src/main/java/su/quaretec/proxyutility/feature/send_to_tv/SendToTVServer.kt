/*
 * Receives subscription URLs sent to this device from another one, in one of two ways. The mobile
 * flow opens a local server socket and shows a QR payload holding its address and a fresh uid. It
 * then takes the URL lines from whichever arrives first: a socket connection that starts with the
 * uid, or the server's answer polled by that uid. The web flow instead shows short codes and polls
 * the server for each in turn. Both flows pass each decoded line to the Listener, move state to
 * RUNNING and then STOPPED, and, unless cancelled, end by calling onSyncFinished on the dialog;
 * starting either flow cancels the one stored in job.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import android.util.Base64
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import su.quaretec.proxyutility.domain.UidGenerator
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.extension.decodeBase64
import su.quaretec.proxyutility.extension.encodeBase64
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.feature.subscription_sync.SubscriptionSyncDialogFragment
import su.quaretec.proxyutility.util.ApiManager
import su.quaretec.proxyutility.util.Utils

class SendToTVServer(
    private val apiManager: ApiManager
) {

    /**
     * The coroutine of the flow started last; each launch cancels it first, so a new flow replaces
     * the running one.
     */
    private var job: Job? = null

    /**
     * Starts as UNDEFINED; each flow sets RUNNING when it begins waiting and STOPPED when it ends,
     * with or without URLs, but not when it is cancelled.
     */
    private val state: MutableStateFlow<ServerState> = MutableStateFlow<ServerState>(ServerState.UNDEFINED)

    suspend fun launchMobileFlow(dialog: Listener) {
        // The socket wait left in accept() fails once the socket closes; under a supervisor that
        // failure stays with launchSafely's handler instead of reaching the caller.
        supervisorScope {
            job?.cancel()
            job = launchSafely(dispatcher = Dispatchers.IO) {
                runCatching {
                    // Port 0 lets the system pick a free port, read back through localPort;
                    // soTimeout makes each accept give up after 15 minutes.
                    ServerSocket(0).use { serverSocket ->
                        serverSocket.soTimeout = 15.minutes.inWholeMilliseconds.toInt()

                        val uid = UidGenerator.generateUid()
                        val ip = Utils.getWlanIpAddress()

                        val socketInfo = SocketServerInfo(
                            uid = uid,
                            ip = ip,
                            port = serverSocket.localPort.takeIf { ip != null }
                        )

                        state.update { ServerState.RUNNING }

                        val url = SubscriptionSyncDialogFragment.buildSyncUrl(socketInfo)
                        dialog.fragment.dialogFlow.update {
                            SubscriptionSyncDialogFragment.DialogFlow.Mobile(
                                url = url!!.encodeBase64(Base64.NO_WRAP)
                            )
                        }

                        // The URLs arrive either directly over the local socket or through the server,
                        // whichever comes first
                        val socketWaitJob = async(Dispatchers.IO) { acceptLines(serverSocket, uid) }
                        val serverWaitJob = async(Dispatchers.IO) { awaitServerLines(uid) }

                        // Both waits race for up to 15 minutes; the first to finish decides, and
                        // on timeout lines is null.
                        val lines = withTimeoutOrNull(15.minutes) {
                            select<List<String>> {
                                socketWaitJob.onAwait { it }
                                serverWaitJob.onAwait { it }
                            }
                        }

                        // An empty list, as when the server text fails to decode, counts as
                        // success with no URLs rather than as failure.
                        if (lines != null) {
                            lines.forEach { dialog.onUrlReceived(it) }
                        } else {
                            dialog.onFailure()
                        }

                        // Cancels the losing wait, such as the server poll still looping after the
                        // socket won, so the block can finish.
                        coroutineContext[Job]?.children?.forEach { it.cancel() }
                        state.update { ServerState.STOPPED }
                    }
                }.onFailure {
                    // Cancellation is rethrown so the coroutine really stops, which also skips the
                    // STOPPED update and onSyncFinished.
                    if (it is InterruptedException || it is CancellationException) {
                        throw it
                    }
                    state.update { ServerState.STOPPED }
                }

                dialog.fragment.onSyncFinished()
            }
        }
    }

    suspend fun launchWebFlow(dialog: Listener) {
        coroutineScope {
            job?.cancel()
            job = launchSafely {
                runCatching {
                    state.update { ServerState.RUNNING }

                    withContext(Dispatchers.IO) {
                        // Suspends until some code gets a non-blank answer; unlike the mobile flow
                        // there is no overall timeout, since new codes keep coming.
                        webUrlLines(dialog)
                    }.forEach { dialog.onUrlReceived(it) }

                    state.update { ServerState.STOPPED }
                }.onFailure {
                    if (it is InterruptedException || it is CancellationException) {
                        throw it
                    }
                    state.update { ServerState.STOPPED }
                }

                dialog.fragment.onSyncFinished()
            }
        }
    }

    // A connection that breaks off, or whose first line is not this server's uid, is dropped and
    // the next one is taken
    private suspend fun acceptLines(serverSocket: ServerSocket, uid: String): List<String> {
        while (true) {
            // Blocks until a connection arrives or soTimeout expires; readLines reads until the
            // sender closes its end. Example: the lines uid, blank, url1 return [url1].
            serverSocket.accept().use { socket ->
                val lines = runCatching {
                    socket.getInputStream().bufferedReader().use { reader -> reader.readLines() }
                }.getOrNull()
                if (lines?.firstOrNull() == uid) return lines.drop(1).filter { it.isNotBlank() }
            }
        }
    }

    // Polls the server every 5 seconds until a non-blank URL is returned
    private fun serverUrlFlow(
        uid: String
    ): Flow<String> {
        return flow {
            while (true) {
                // Every request's Result is emitted; failures and blank URLs are dropped by
                // mapNotNull, so polling simply continues.
                emit(apiManager.sendTvGet(uid))
                delay(5000L)
            }
        }
            .mapNotNull { result -> result.getOrNull()?.url?.takeIf { it.isNotBlank() } }
    }

    private suspend fun awaitServerLines(uid: String): List<String> {
        // first() cancels the polling loop as soon as one URL passes the filter. Text that fails
        // to decode becomes an empty string, whose lines filter down to an empty list.
        val text = serverUrlFlow(uid).first()
        return (decodeBase64(text, Base64.NO_WRAP or Base64.URL_SAFE) ?: "")
            .lines()
            .filter { it.isNotBlank() }
    }

    // A new code is shown every 5 minutes while the server is polled for it
    private fun webUrlFlow(dialog: Listener): Flow<String> {
        return flow {
            while (true) {
                // With 5-second polling each code gets about 60 requests before its 5-minute
                // window closes and a new code replaces it on screen.
                val code = UidGenerator.randomString(5)

                dialog.fragment.dialogFlow.update {
                    SubscriptionSyncDialogFragment.DialogFlow.Web(code)
                }

                withTimeoutOrNull(5.minutes) {
                    while (true) {
                        emit(apiManager.sendTvGet(code))
                        delay(5000L)
                    }
                }
            }
        }
            .mapNotNull { result -> result.getOrNull()?.url?.takeIf { it.isNotBlank() } }
    }

    private suspend fun webUrlLines(dialog: Listener): List<String> {
        val text = webUrlFlow(dialog).first()
        // Decoded with the standard alphabet, unlike the URL-safe one used for the mobile flow's
        // server answer.
        return (decodeBase64(text, Base64.DEFAULT) ?: "")
            .lines()
            .filter { it.isNotBlank() }
    }

    interface Listener {
        /** The dialog that shows the flow's QR or code and closes when it ends. */
        val fragment: SubscriptionSyncDialogFragment
        /**
         * Called only from the mobile flow, when 15 minutes pass without URL lines.
         */
        fun onFailure()
        /**
         * Called once per non-blank line, in the order received.
         */
        fun onUrlReceived(url: String)
    }

    /**
     * UNDEFINED lasts only until the first flow starts.
     */
    enum class ServerState {
        UNDEFINED,
        RUNNING,
        STOPPED
    }

}
