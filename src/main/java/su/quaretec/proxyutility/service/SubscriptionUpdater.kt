package su.quaretec.proxyutility.service

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager

/**
 * Auto-update of subscriptions: one with metaParams.profileUpdateInterval (hours) above 0 has a
 * periodic work that asks the main screen to update it (UI code 125, content the subscription id).
 */
object SubscriptionUpdater {
    /** The subscription store (JSON by subscription id). */
    val mmkvLazy = lazy { MmkvManager.subStorage }

    /** Schedules the subscription's update by its current interval, or cancels it: no interval, or gone. */
    fun update(subId: String) {
        val context = HappApplication.context()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        val hours = interval(subId)
        val workManager = WorkManager.getInstance(context)
        if (hours <= 0) {
            workManager.cancelUniqueWork(workName(subId))
            return
        }
        val request = PeriodicWorkRequestBuilder<UpdateTask>(hours.toLong(), TimeUnit.HOURS)
            .setInitialDelay(hours.toLong(), TimeUnit.HOURS)
            .setInputData(workDataOf("subId" to subId))
            .build()
        workManager.enqueueUniquePeriodicWork(workName(subId), ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    private fun workName(subId: String) = "subscription_update_$subId"

    private fun interval(subId: String) = MmkvManager.decodeSubscription(subId)?.metaParams?.profileUpdateInterval ?: 0

    class UpdateTask(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            val subId = inputData.getString("subId") ?: return Result.failure()
            // A subscription removed since, or without an interval now, ends its schedule.
            if (interval(subId) > 0) MessageUtil.sendToUi(applicationContext, 125, subId) else update(subId)
            return Result.success()
        }
    }
}
