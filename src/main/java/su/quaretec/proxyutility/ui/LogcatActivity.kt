/*
 * Shows a dump of the device log in a scrolling text view. Each onResume, and the clear menu item,
 * call reloadLogs. reloadLogs shows the progress bar, picks a logcat output format from a stored
 * preference and launches loadLogs on the IO dispatcher. loadLogs runs logcat, reads its whole
 * output, then switches to the main thread to display it, hide the progress bar and scroll to the
 * end. The most recently started dump process is kept in logProcess so that onDestroy can destroy
 * it.
 */
package su.quaretec.proxyutility.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityLogcatBinding
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.enums.LogOutputFormat

class LogcatActivity : BaseActivity() {

    /**
     * Written from the IO coroutine and read on the main thread in onDestroy; each reload
     * overwrites it, so it only refers to the latest dump process.
     */
    var logProcess: Process? = null

    /**
     * Default MMKV instance, created on first access; only reloadLogs reads from it.
     */
    private val mmkvStore: MMKV by lazy { MMKV.defaultMMKV() }

    private lateinit var binding: ActivityLogcatBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflatedView = layoutInflater.inflate(R.layout.activity_logcat, null, false)

        val bindingPbWaiting = inflatedView.findViewById<ProgressBar?>(R.id.pb_waiting)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(
                R.id.pb_waiting)}")

        val bindingSvLogcat = inflatedView.findViewById<ScrollView?>(R.id.sv_logcat)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(
                R.id.sv_logcat)}")

        val bindingTvLogcat = inflatedView.findViewById<TextView?>(R.id.tv_logcat)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(
                R.id.tv_logcat)}")

        binding = ActivityLogcatBinding(
                inflatedView as RelativeLayout,
                bindingPbWaiting,
                bindingSvLogcat,
                bindingTvLogcat
        )
        setContentView(binding.root)

        title = getString(R.string.title_logcat)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_logcat, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys only the last dump process, and only when one has been started.
        logProcess?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.copy_all -> {
                Utils.setClipboard(this, binding.tvLogcat.text.toString())
                toast(R.string.toast_success)
            }
            R.id.clear_all -> {
                reloadLogs(true)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for the two handled items; returning true marks the selection as consumed.
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the text is refreshed each time and not only
        // on first creation.
        reloadLogs(false)
    }

    private fun reloadLogs(clear: Boolean) {
        try {
            binding.pbWaiting.visibility = View.VISIBLE
            // Falls back to "auto" when the key was never written.
            val logsOutputType = mmkvStore.decodeString("pref_logs_output_type") ?: "auto"
            val logsOutputGroupType = resources.getStringArray(R.array.logs_output_type)
            // Compares the stored value with the array entries in order, stopping at the first
            // match. Entries 0 and 7 both give TIME, and a value that matches nothing also gives
            // TIME. When nothing matches early, all of indices 0 to 7 are read, so the array needs
            // at least eight entries.
            val logFormat = when (logsOutputType) {
                logsOutputGroupType[0] -> LogOutputFormat.TIME
                logsOutputGroupType[1] -> LogOutputFormat.BRIEF
                logsOutputGroupType[2] -> LogOutputFormat.LONG
                logsOutputGroupType[3] -> LogOutputFormat.PROCESS
                logsOutputGroupType[4] -> LogOutputFormat.RAW
                logsOutputGroupType[5] -> LogOutputFormat.TAG
                logsOutputGroupType[6] -> LogOutputFormat.THREADTIME
                logsOutputGroupType[7] -> LogOutputFormat.TIME
                else -> LogOutputFormat.TIME
            }
            // Only starting the coroutine runs inside this try; anything thrown inside loadLogs
            // goes to the coroutine and not to the catch below.
            lifecycleScope.launch(Dispatchers.IO) {
                loadLogs(clear, logFormat)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /** Runs logcat (cleared first when asked) and shows its output; a failure to run it is shown instead. */
    private suspend fun loadLogs(clear: Boolean, format: LogOutputFormat) {
        val text = try {
            // waitFor blocks until the clear has finished, so the dump that follows only sees
            // entries logged after it.
            if (clear) Runtime.getRuntime().exec(arrayOf("logcat", "-c")).waitFor()
            // -d makes logcat print the current buffer and exit, which is what lets readText below
            // reach end of stream and return.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", format.outputFormat))
            logProcess = process
            process.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // The exception message takes the place of the log text; a null message leaves the
            // view empty.
            e.message.orEmpty()
        }
        withContext(Dispatchers.Main) {
            binding.tvLogcat.text = text
            binding.pbWaiting.visibility = View.GONE
            // Posted so that the scroll runs after the new text has been laid out; scrolling at
            // once would stop at the old content height.
            binding.svLogcat.post { binding.svLogcat.fullScroll(View.FOCUS_DOWN) }
        }
    }
}
