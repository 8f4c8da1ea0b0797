package su.quaretec.proxyutility.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import su.quaretec.proxyutility.dto.ResolveForPingData
import su.quaretec.proxyutility.dto.ResolveForPingResultData
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.SpeedtestUtil

/**
 * The address ping tester (MessageUtil.ACTION_TEST_SERVICE, declared in the manifest): 8 runs a
 * real-ping delay test of a ResolveForPingData's config on a test core and answers the core service
 * with 81 and a ResolveForPingResultData; 82 ends the round, so the tests still under way answer
 * nothing. The first positive answer ends its round too, as the core service's 82 would.
 */
class TestServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra("key", 0)) {
            8 -> {
                val request = Gson().fromJson(intent.getStringExtra("content") ?: return, ResolveForPingData::class.java)
                val app = context.applicationContext
                val testRound = round
                scope.launch {
                    val delay = SpeedtestUtil.realPing(request.config)
                    synchronized(TestServiceReceiver) {
                        if (testRound != round) return@launch
                        if (delay > 0) round++
                        MessageUtil.sendToService(app, 81, Gson().toJson(ResolveForPingResultData(delay, request.address, request.config)))
                    }
                }
            }
            82 -> synchronized(TestServiceReceiver) { round++ }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Volatile
        var round = 0
    }
}
