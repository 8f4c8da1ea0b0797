/*
 * Downloads one subscription and passes its body on for import. Unless the URL is raw, its host is
 * first converted to ASCII and the URL is checked. Anti-filter items start the local proxy service
 * and fetch through its SOCKS port. On success the item is saved, and a "sub_restricted" answer
 * also saves the item. Errors are mapped to progress-dialog states, and each path that ends early
 * calls the listener. The dialog is only touched when addToDb is false.
 */
package su.quaretec.proxyutility.ui

import androidx.lifecycle.lifecycleScope
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.IDN
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.extension.launchSafe
import su.quaretec.proxyutility.extension.showMessage
import su.quaretec.proxyutility.interfaces.ImportConfigViaSubResultListener
import su.quaretec.proxyutility.network.SubscriptionImportException
import su.quaretec.proxyutility.util.SettingsUtils
import su.quaretec.proxyutility.util.Utils
import unnamed.ActivityCallback

/**
 * The receiver drives the UI and storage, while mainActivity is only forwarded to
 * importConfigViaSubResult.
 */
internal suspend fun MainActivity.importConfigViaSubBody(
    item: SubscriptionItem,
    addToDb: Boolean,
    mainActivity: MainActivity,
    listener: ImportConfigViaSubResultListener?,
    subid: String,
    append: Boolean,
    keyword: String,
) {
    // Raw URLs are used as they are, skipping normalization and validation.
    val configText = if (item.isRawUrl) item.url else {
        // Convert an internationalized host name to its ASCII form
        val normalizedUrl = try {
            val url = URL(item.url)
            // Non-ASCII host labels become their "xn--" form, and a port of -1 stays -1, meaning
            // the default. url.file keeps the path and query but drops any "#ref" part.
            URL(url.protocol, IDN.toASCII(url.host, IDN.ALLOW_UNASSIGNED), url.port, url.file).toExternalForm()
        } catch (e: Throwable) {
            // Interruption and cancellation are rethrown so cancellation still propagates, while
            // any other error, such as a malformed URL, becomes null.
            if (e is InterruptedException || e is CancellationException) throw e
            null
        }
        if (normalizedUrl == null) {
            if (!addToDb) {
                DialogSubscriptionUpdateProgress.hide(supportFragmentManager)
                DialogSubscriptionUpdateProgress.showState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_PARSING,
                )
            }
            // Each early exit calls the listener so the caller always learns the attempt has
            // ended.
            listener?.onResult(); return
        }
        if (!Utils.isValidUrl(normalizedUrl)) {
            if (!addToDb) DialogSubscriptionUpdateProgress.showState(
                supportFragmentManager,
                DialogSubscriptionUpdateProgress.State.ERROR_PARSING,
            )
            listener?.onResult(); return
        }
        normalizedUrl
    }
    val printErrors = false
    val content = try {
        // A non-null fragment marks the item for fetching through the anti-filter service.
        val isAntiFilterUrl = item.fragment != null
        val hostUrl = item.hostUrl
        val dnsMapping = item.resolvedAddress?.let { hashMapOf(URL(hostUrl).host to it) }
        // Runs on Main because LiveData.observeForever must be called on the main thread.
        val failed = if (isAntiFilterUrl) withContext(Dispatchers.Main) {
            checkAntiFilterStarted(this@importConfigViaSubBody, item, dnsMapping)
        } else false
        if (failed) {
            if (!addToDb) DialogSubscriptionUpdateProgress.showState(
                supportFragmentManager,
                DialogSubscriptionUpdateProgress.State.ERROR_CONNECTION,
            )
            listener?.onResult(); return
        }
        val proxy = if (isAntiFilterUrl)
            // Routes the fetch through the local SOCKS port that the started service listens on.
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SettingsUtils.getSocksPort())) else null
        val response = Utils.fetchSubscription(
            configText, subid, item, append, proxy, dnsMapping,
            item.requestParam, item.requestFlag == true, ActivityCallback(this@importConfigViaSubBody, 5),
        )
        // Runs after every fetch that returns, whatever the outcome.
        lifecycleScope.launchSafe(Dispatchers.Main) { configTextUpdate() }

        // Only a failed response whose body is "sub_restricted" goes to the else branch.
        if (response.isSuccess || response.body != "sub_restricted") {
            response.errorCode?.let { code ->
                lifecycleScope.launchSafe(Dispatchers.Main) {
                    onErrorStatusCode(append && addToDb, code)
                }
                // The thrown exception is caught below, where it only hides the dialog before the
                // shared failure handling.
                throw SubscriptionImportException()
            }
        } else {
            // The restricted case saves and refreshes the item but imports no configs.
            mmkvSubscriptions.value?.encode(subid, MainActivity.gson.toJson(item))
            mainViewModel.refreshSubscription(subid)
            if (!addToDb) DialogSubscriptionUpdateProgress.hide(supportFragmentManager)
            listener?.onResult(); return
        }
        if (response.isSuccess) {
            mmkvSubscriptions.value?.encode(subid, MainActivity.gson.toJson(item))
            mainViewModel.refreshSubscription(subid)
        }
        // A failed response with no error code still returns its body for import, without saving
        // the item.
        response.body
    } catch (e: Throwable) {
        if (printErrors && !e.stackTraceToString().contains("util.protection")) e.printStackTrace()
        if (e is InterruptedException || e is CancellationException) throw e
        // Order matters: SocketTimeoutException, ConnectException and SSLHandshakeException are
        // all IOException subclasses, so they must be matched before the general IOException
        // branch.
        when (e) {
            is SubscriptionImportException ->
                if (!addToDb) DialogSubscriptionUpdateProgress.hide(supportFragmentManager)
            is SSLHandshakeException -> {
                // Shows the text after the first ": ", e.g. "X: Chain validation failed" shows
                // "Chain validation failed".
                e.message?.let { msg -> showMessage(msg.substring(msg.indexOf(":") + 2)) }
                if (!addToDb) DialogSubscriptionUpdateProgress.showState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_CERTIFICATE,
                )
            }
            is SocketTimeoutException, is ConnectException, is InterruptedIOException -> {
                if (!addToDb) DialogSubscriptionUpdateProgress.showState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_TIME_OUT,
                )
            }
            is IOException ->
                if (!addToDb) DialogSubscriptionUpdateProgress.showState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_CONNECTION,
                )
            else ->
                if (!addToDb) DialogSubscriptionUpdateProgress.showState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_PARSING,
                )
        }
        Utils.handleImportFailure(this)
        listener?.onResult()
        return
    }
    // Import of the fetched body continues on IO, and the listener is passed along so it is
    // notified when that import finishes.
    lifecycleScope.launchSafe(Dispatchers.IO) {
        importConfigViaSubResult(mainActivity, content, subid, keyword, addToDb, listener)
    }
}
