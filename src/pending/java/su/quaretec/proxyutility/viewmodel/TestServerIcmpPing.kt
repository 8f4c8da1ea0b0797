/*
 * Pings one server by ICMP: its config is built, parsed with Gson into an XRayConfig, turned into
 * an outbound and saved as an ICMP result.
 */
package su.quaretec.proxyutility.viewmodel

import com.google.gson.Gson
import java.util.concurrent.CancellationException
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.XRayConfig
import su.quaretec.proxyutility.util.XRayConfigUtil

internal suspend fun testServerIcmpPing(viewModel: MainViewModel, guid: String) {
    viewModel.showStatusMessage(R.string.connection_test_testing)

    val result = XRayConfigUtil.buildConfig(viewModel.application, guid)
    // A failed build saves nothing and raises no error.
    if (result.success) {
        try {
            val xrayConfig = Gson().fromJson(result.json, XRayConfig::class.java)
            xrayConfig.toOutboundBean()?.let {
                viewModel.saveIcmpPingResult(guid, it)
            }
        } catch (e: Throwable) {
            // Interruption and cancellation are rethrown so the caller can stop; parse and
            // conversion errors are swallowed.
            if (e is InterruptedException || e is CancellationException) throw e
            // Other failures are ignored
            e.toString()
        }
    }
}
