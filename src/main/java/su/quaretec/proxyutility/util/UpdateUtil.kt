package su.quaretec.proxyutility.util

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import su.quaretec.proxyutility.BuildConfig
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.DialogUpdateBlockBinding
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.extension.toast

/**
 * The app update check: asks the app's API for its newest build (beta builds too with
 * pref_beta_version) and offers it in the update dialog on the attached screen when it is newer
 * than this one.
 */
class UpdateUtil {
    /** The newest build as the API describes it. */
    data class AppVersion(val versionCode: Int, val versionName: String, val url: String?)

    private var activity: AppCompatActivity? = null

    /** The screen in front gets the result; a check started on a screen since left shows nothing. */
    fun attach(activity: AppCompatActivity) {
        this.activity = activity
    }

    fun detach(activity: AppCompatActivity) {
        if (this.activity === activity) this.activity = null
    }

    /** [showDialog] offers a newer build; [notifyNone] tells when there is none or the check failed. */
    fun checkUpdate(activity: AppCompatActivity, showDialog: Boolean, notifyNone: Boolean) {
        activity.lifecycleScope.launchSafely(Dispatchers.Main) {
            val beta = MmkvManager.settingsStorage.decodeBool("pref_beta_version", false)
            val latest = HappApplication.instance.apiManager.latestAppVersion(beta).getOrNull()
            val front = this@UpdateUtil.activity ?: return@launchSafely
            if (latest != null && latest.versionCode > BuildConfig.VERSION_CODE) {
                if (showDialog) showUpdate(front, latest)
            } else if (notifyNone) {
                front.toast(if (latest == null) R.string.toast_failure else R.string.update_none)
            }
        }
    }

    private fun showUpdate(activity: AppCompatActivity, latest: AppVersion) {
        val binding = DialogUpdateBlockBinding.inflate(activity.layoutInflater)
        binding.tvUpdateVersion.text = activity.getString(R.string.update_available, latest.versionName)
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setView(binding.root)
            .setPositiveButton(R.string.update_download) { _, _ ->
                latest.url?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
