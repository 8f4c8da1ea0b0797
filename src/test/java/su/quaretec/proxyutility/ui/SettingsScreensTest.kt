/*
 * Checks four settings screens under Robolectric: AboutActivity, LanguageActivitySettings,
 * LogcatActivity and StatisticsSettingsActivity. setUp empties settingsStorage so that a
 * preference such as the picked language does not carry over into the next test. Steps that finish
 * later are awaited with idleUntil. The statistics test feeds totals straight into the
 * application's CoreInfoRepository and reads the formatted texts from the screen.
 */
package su.quaretec.proxyutility.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.StatisticsDataForSend
import su.quaretec.proxyutility.util.CoreInfoRepository
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.enums.StatisticsType
import su.quaretec.proxyutility.util.enums.TrafficType

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @Before
    fun setUp() {
        MmkvManager.settingsStorage.clearAll()
    }

    @Test
    fun aboutShowsTheCoreVersionAndMailsSupport() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("stand-in", activity.findViewById<TextView>(R.id.tv_xray_version).text.toString())
        // The email row starts an ACTION_SENDTO intent with a mailto link.
        activity.findViewById<View>(R.id.layout_about_email).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:support@mail.example", intent.dataString)
    }

    @Test
    fun pickedLanguageIsStoredAndTheScreenComesBackInIt() {
        val controller = Robolectric.buildActivity(LanguageActivitySettings::class.java).setup()
        val list = controller.get().binding.rvLanguage
        // Waits until the row at position 2 is bound. That row is the one stored as "ru".
        idleUntil { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.container).performClick()
        assertEquals("ru", MmkvManager.settingsStorage.decodeString("pref_language"))

        // Picking a language recreates the activity with a new binding, so a different
        // RecyclerView instance shows that the recreation is done.
        idleUntil { controller.get().binding.rvLanguage !== list }
        // After recreation the new configuration's first locale is Russian.
        assertEquals("ru", controller.get().resources.configuration.locales[0].language)
    }

    @Test
    fun logsLoadCopyAndClear() {
        val controller = Robolectric.buildActivity(LogcatActivity::class.java).setup()
        val activity = controller.get()
        val progress = activity.findViewById<View>(R.id.pb_waiting)
        val log = activity.findViewById<TextView>(R.id.tv_logcat)
        // The progress bar is hidden once the log has loaded.
        idleUntil { progress.visibility == View.GONE }
        assertTrue(log.text.isNotEmpty())

        shadowOf(activity).clickMenuItem(R.id.copy_all)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(log.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Copy All puts the whole log text on the clipboard and shows the success toast.
        assertEquals(activity.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast())

        // Clearing the text first means the wait below can pass only if Clear All loads the log
        // again.
        log.text = ""
        shadowOf(activity).clickMenuItem(R.id.clear_all)
        idleUntil { progress.visibility == View.GONE && log.text.isNotEmpty() }
    }

    @Test
    fun statisticsShowTheCoreTotalsAsTheyArrive() {
        val controller = Robolectric.buildActivity(StatisticsSettingsActivity::class.java).setup()
        val activity = controller.get()
        val passed = CoreInfoRepository.defaultTotals().apply {
            // 20480 bytes should show as "20.00 KB", and the 1024 bytes on the next line as "1.00
            // KB".
            getValue(TrafficType.PROXY)[StatisticsType.DOWNLOAD] = 20480
            getValue(TrafficType.DIRECT)[StatisticsType.UPLOAD] = 1024
        }
        // The expected texts fit 10_000 as milliseconds (00:00:10) and 20480 bytes over those ten
        // seconds as 2.00 KB/s.
        HappApplication.instance.coreInfoRepository.accumulateStatistics(Gson().toJson(StatisticsDataForSend(3000, 10_000, passed)))

        // The texts are read without idling, so the screen's listener must update them during
        // accumulateStatistics.
        assertEquals("20.00 KB", activity.findViewById<TextView>(R.id.tv_proxy_data_usage_download).text.toString())
        assertEquals("1.00 KB", activity.findViewById<TextView>(R.id.tv_direct_data_usage_upload).text.toString())
        assertEquals("2.00 KB/s", activity.findViewById<TextView>(R.id.tv_bandwidth_download).text.toString())
        assertEquals("00:00:10", activity.findViewById<TextView>(R.id.tv_connect_time).text.toString())

        controller.pause().stop().destroy()
        // Destroying the screen must remove its listener from the repository.
        assertFalse(activity.statsListener in HappApplication.instance.coreInfoRepository.listeners)
        // Moves the clock on two seconds. The connection time stays unchanged, which shows that no
        // timer keeps updating it after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("00:00:10", activity.findViewById<TextView>(R.id.tv_connect_time).text.toString())
    }
}
