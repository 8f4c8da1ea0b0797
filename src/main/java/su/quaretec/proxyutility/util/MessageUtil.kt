package su.quaretec.proxyutility.util

import android.content.Context
import android.content.Intent
import java.io.Serializable

/**
 * Broadcasts within the app: extras "key" (the code) and "content". The core service listens on
 * ACTION_SERVICE (1 state, 4 stop, 5 silent restart, 6 delay test, 81 address ping result; the
 * anti-filter service 13 state, 42 stop); the main screen on ACTION_UI (11/12 running or not with
 * the traffic, 14/15 the same for the anti-filter, 31/32 start succeeded or failed with the error,
 * 41 stopped, 61 delay result, 124 statistics); the address ping tester on ACTION_TEST_SERVICE
 * (8 ping a config, 82 stop pinging).
 */
object MessageUtil {
    const val ACTION_SERVICE = "su.quaretec.proxyutility.action.service"
    const val ACTION_UI = "su.quaretec.proxyutility.action.activity"
    const val ACTION_TEST_SERVICE = "su.quaretec.proxyutility.action.testservice"

    fun sendToService(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_SERVICE, what, content)

    fun sendToUi(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_UI, what, content)

    fun sendToTestService(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_TEST_SERVICE, what, content)

    private fun send(ctx: Context, action: String, what: Int, content: Serializable) {
        ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))
    }
}
