/*
 * Implements part of the main screen's behaviour. It imports configs from a scan result, refreshes
 * or bulk-updates subscriptions on resume, forwards subscription-import results to the main thread
 * and chains the power-button animations. It also binds tunnel state and traffic flows to views.
 * The two observe functions suspend while the activity lives, collecting again each time it
 * reaches STARTED and stopping below it. A scan clears the shared ready flag, and onResumeUpdate
 * reads that flag before refreshing.
 */
package su.quaretec.proxyutility.ui

import android.annotation.SuppressLint
import android.view.View
import android.view.animation.Animation
import androidx.activity.result.ActivityResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.extension.launch
import su.quaretec.proxyutility.interfaces.ImportConfigViaSubResultListener
import su.quaretec.proxyutility.util.StringUtil
import su.quaretec.proxyutility.viewmodel.MainViewModel
import unnamed.RefreshCallback

@SuppressLint("InvalidWakeLockTag")
class MainActivity : HasBackupActivity() {
    private suspend fun handleScanResult(activity: MainActivity, result: ActivityResult) {
        // Clears ready before importing and discards the old value, so onResumeUpdate skips
        // refresh while it stays false.
        activity.ready.getAndSet(false)

        // Import failures are ignored; cancellation is propagated.
        try {
            // A missing intent or extra yields null, which is still passed to the import.
            val content = result.data?.getStringExtra("SCAN_RESULT")
            activity.importBatchConfigWithDefaults(content, null)
        } catch (e: Throwable) {
            // Rethrowing keeps coroutine cancellation and thread interruption working instead of
            // letting a cancelled caller carry on.
            if (e is InterruptedException || e is CancellationException) {
                throw e
            }
        }
    }

    private fun onResumeUpdate() {
        // Auto-update needs the preference, a fresh launch and at least one subscription;
        // otherwise a plain refresh happens only when ready is set.
        if (getMmkv().getBoolean("pref_open_auto_update_subscription", false) && HappApplication.justLaunched && mainViewModel.subscriptions.isNotEmpty()) {
            HappApplication.justLaunched = false
            // Takes a snapshot list, so updateAllSub gets a fixed count, e.g. 0 and 3 for three
            // subscriptions.
            val subs = mainViewModel.subscriptions.toList()
            downloadInProgress.set(true)
            updateAllSub(subs, 0, subs.size)
        } else if (ready.get()) {
            mainViewModel.refresh()
        }
        // Cleared on every path, so later resumes never auto-update.
        HappApplication.justLaunched = false
    }

    /**
     * Runs the optional callback on Dispatchers.Main in the activity's lifecycleScope, whatever
     * thread reports the result.
     */
    class SubImportListener(val activity: MainActivity, private val callback: RefreshCallback?) : ImportConfigViaSubResultListener {
        override fun onResult() {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                callback?.invoke()
            }
        }
    }

    /**
     * When the first animation ends, the icon is set to match powerOn, then the animation held in
     * the field plays on the button.
     */
    class PowerAnimationListener(val activity: MainActivity, val powerOn: Boolean, val animation: Animation) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
            activity.updatePowerButtonIcon(powerOn)
            activity.binding.powerButton.startAnimation(this.animation)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    }

    /**
     * Icon and the three status views follow isRunning(), not the emitted state; the when block
     * adds per-state work, and collectLatest cancels an unfinished handler when a newer state
     * arrives.
     */
    private suspend fun observeTunnelState(activity: MainActivity) {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.mainViewModel.tunnelState.collectLatest { tunnelState ->
                if (activity.mainViewModel.isRunning()) {
                    activity.animatePowerButtonImage(true)
                    activity.binding.runningIndicator.visibility = View.VISIBLE
                    activity.binding.trafficText.visibility = View.VISIBLE
                    activity.binding.connectionTestText.visibility = View.VISIBLE
                } else {
                    activity.animatePowerButtonImage(false)
                    activity.binding.runningIndicator.visibility = View.INVISIBLE
                    activity.binding.trafficText.visibility = View.INVISIBLE
                    activity.binding.connectionTestText.visibility = View.INVISIBLE
                }
                when (tunnelState) {
                    MainViewModel.TunnelState.STOPPED -> {

                    }
                    MainViewModel.TunnelState.NOT_RUNNING -> {

                    }
                    // Also resets the connection test text to its pending string.
                    MainViewModel.TunnelState.STARTED -> {
                        activity.stopRotation()
                        activity.binding.connectionTestText.text = activity.getString(R.string.connection_test_pending)
                    }
                    MainViewModel.TunnelState.RUNNING -> {
                        activity.stopRotation()
                    }

                    MainViewModel.TunnelState.START_FAILURE -> {
                        activity.stopRotation()
                    }

                    // Required because the flow's value is nullable.
                    null -> {}
                }
            }
        }
    }


    private suspend fun observeBytes(activity: MainActivity) {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.mainViewModel.trafficBytes.collectLatest { bytes ->
                activity.binding.trafficText.text = StringUtil.formatBytes(bytes ?: 0L)
            }
        }
    }
}
