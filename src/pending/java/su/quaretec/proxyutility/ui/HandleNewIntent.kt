/*
 * Handles a view intent delivered to MainActivity. Content-scheme intents are first offered to the
 * config file importer. Otherwise the link text is normalized, classified by DeeplinkUtil and
 * dispatched: config-carrying links are imported on an IO coroutine in lifecycleScope, and
 * connection-control links run on the main looper after a one-second delay. Errors are printed,
 * except interruption and cancellation, which propagate to the caller.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import su.quaretec.proxyutility.dto.enums.EDeeplinkType
import su.quaretec.proxyutility.extension.launchWithDispatcher
import su.quaretec.proxyutility.util.DeeplinkUtil

suspend fun MainActivity.handleNewIntent(intent: Intent) {
    try {
        if (intent.action != Intent.ACTION_VIEW) return

        // When importConfigFile returns false, handling falls through and the URI is parsed as a
        // deeplink instead.
        if (intent.scheme == "content" && importConfigFile(intent)) return

        // Encoded pipe, slash and backslash are restored and the literal a_n_d token becomes an
        // ampersand before the type is resolved.
        val data = intent.data.toString()
            .replace("%7C", "|")
            .replace("%2F", "/")
            .replace("%5C", "\\")
            .replace("a_n_d", "&")
            .trim()

        val type = DeeplinkUtil.resolveType(data)
        when (type) {
            EDeeplinkType.ADD,
            EDeeplinkType.CRYPTO,
            EDeeplinkType.CRYPTO2,
            EDeeplinkType.ROUTING -> {
                lifecycleScope.launchWithDispatcher(Dispatchers.IO) {
                    importDeeplinkConfig(link = data)
                }
            }

            EDeeplinkType.SEND_TO_DEVICE -> {
                lifecycleScope.launchWithDispatcher(Dispatchers.IO) {
                    importDeeplinkConfigAlt(link = data)
                }
            }

            EDeeplinkType.OPEN,
            EDeeplinkType.CONNECT,
            EDeeplinkType.CLOSE,
            EDeeplinkType.DISCONNECT,
            EDeeplinkType.TOGGLE -> {
                Handler(Looper.getMainLooper()).postDelayed({
                    handleDeeplinkWithSwitch(type)
                }, 1000)
            }

            EDeeplinkType.NOT_SUPPORTED -> {
                // nothing
            }
            // resolveType may return null, which is ignored like an unsupported type.
            null -> {
                // nothing
            }
        }

    } catch (e: Throwable) {
        // Rethrown so that cancellation of the calling coroutine is not swallowed.
        if (e is InterruptedException || e is CancellationException) throw e
        e.printStackTrace()
    }
}
