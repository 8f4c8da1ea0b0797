/*
 * Robolectric tests of MainActivity's start-up, run against data written straight into MmkvManager
 * storage. Each test stores its subscriptions, server configs and selected server before
 * launching, because the activity reads them as it starts. The tests then check the grouped server
 * list, the empty state with its running clock, copying of the HWID row, and the dropping of
 * servers whose subscription a local ApiServer reports as unavailable. The API test points the app
 * at that server through a system property and clears the property in finally, so later tests do
 * not inherit it.
 */
package su.quaretec.proxyutility.ui

import android.content.ClipboardManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The result of listedTexts is discarded here, so it runs only for its effect on the launched
     * activity before a test reads its views.
     */
    private fun start(): MainActivity = launchMain().get().also { listedTexts(it) }

    @Test
    fun startShowsStoredGroupsTheirServersAndTheSelection() {
        MmkvManager.saveSubscription(SubscriptionItem(name = "Alpha", url = "https://127.0.0.1/a", createdAt = 1), "subA")
        MmkvManager.saveSubscription(SubscriptionItem(name = "Beta", url = "https://127.0.0.1/b", createdAt = 2), "subB")
        MmkvManager.encodeServerConfig("g1", ServerConfig(subscriptionId = "subA", remarks = "First"))
        MmkvManager.encodeServerConfig("g2", ServerConfig(subscriptionId = "subA", remarks = "Second"))
        // Selecting g2, the second server of subA, should leave the active mark on the second row
        // of Alpha's inner list and not on the first.
        MmkvManager.settingsStorage.encode("SELECTED_SERVER", "g2")

        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.rv_config_groups)
        // Two groups are expected, one per saved subscription; Beta has no servers of its own but
        // still makes a group.
        assertEquals(2, list.adapter!!.itemCount)
        val shown = listedTexts(activity)
        assertTrue(shown.containsAll(listOf("Alpha", "Beta", "First", "Second")))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_no_configs).visibility)
        // Alpha is expected at outer position 0; its inner RecyclerView holds the two servers
        // whose subscriptionId is subA.
        val alpha = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.config_group_rv_config)
        val marks = (0 until 2).map { alpha.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.config_activated).visibility }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), marks)
    }

    @Test
    fun startWithNothingStoredShowsTheEmptyState() {
        val activity = start()
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rv_config_groups).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_no_configs).visibility)
        val since = activity.mainViewModel.elapsed.value!!
        // With nothing stored, the elapsed value must still grow while the looper idles, so the
        // clock is shown to keep running on the empty screen.
        idleUntil { activity.mainViewModel.elapsed.value!! > since }
    }

    @Test
    fun hwidRowClickCopiesTheShownHwid() {
        val app = RuntimeEnvironment.getApplication()
        // ANDROID_ID is written before launch so the activity reads this value when it fills
        // tv_hwid.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val activity = start()
        assertEquals("Your HWID: a1b2c3d4", activity.findViewById<TextView>(R.id.tv_hwid).text.toString())
        activity.findViewById<View>(R.id.ll_hwid).performClick()
        // The click must put the bare id on the clipboard, without the "Your HWID: " prefix that
        // the row displays.
        assertEquals("a1b2c3d4", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startRemovesTheServersOfASubscriptionTheApiRestricts() {
        // Port 0 lets the server take any free port, and baseUrl() reports the one it got.
        val api = ApiServer.start(0)
        System.setProperty("api.base.url", api.baseUrl())
        try {
            val answer = """{"isAvailable":false,"message":"blocked"}""".toRequestBody()
            // This POST, made before the app runs, sets the answer the local server holds for
            // install inst-1: not available, with the message "blocked".
            OkHttpClient().newCall(Request.Builder().url(api.baseUrl() + "qlimited_link/install/inst-1").post(answer).build()).execute().close()
            // installId ties this subscription to the answer prepared above; without it, the app's
            // request would not concern inst-1.
            MmkvManager.saveSubscription(SubscriptionItem(name = "Alpha", url = "https://127.0.0.1/a", metaParams = MetaParams(installId = "inst-1")), "subA")
            MmkvManager.encodeServerConfig("g1", ServerConfig(subscriptionId = "subA", remarks = "First"))
            launchMain()
            // The check runs after the launch, since the subscription is marked inactive only once
            // the app's call to the server returns.
            idleUntil { MmkvManager.decodeSubscription("subA")?.isActive == false }
            assertEquals("blocked", MmkvManager.decodeSubscription("subA")?.restrictionMessage)
            assertTrue(MmkvManager.getServersByGroup("subA").isEmpty())
        } finally {
            api.stop()
            System.clearProperty("api.base.url")
        }
    }
}
