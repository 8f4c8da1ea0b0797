package su.quaretec.proxyutility.util

import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.ui.SettingsActivity
import su.quaretec.proxyutility.ui.idleUntil

@RunWith(RobolectricTestRunner::class)
class UpdateUtilTest {
    private lateinit var server: HttpServer
    private var answer = ""
    private var asked = 0

    @Before
    fun setUp() {
        MmkvManager.settingsStorage.clearAll()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app/version") { exchange ->
                asked++
                val body = answer.toByteArray()
                exchange.sendResponseHeaders(if (answer.isEmpty()) 500 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        MmkvManager.settingsStorage.encode("pref_api_base_url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun checkRowOffersANewerVersion() {
        answer = """{"versionCode":1100,"versionName":"1.12.0","url":"https://site.example/app"}"""
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.cl_check_update).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_update_version).text
        assertEquals(activity.getString(R.string.update_available, "1.12.0"), text.toString())
    }

    @Test
    fun startupCheckShowsNothingWithoutANewerVersion() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val util = UpdateUtil().apply { attach(activity) }
        for (reply in listOf("""{"versionCode":1099,"versionName":"1.11.0"}""", "")) {
            answer = reply
            val before = asked
            util.checkUpdate(activity, true, false)
            idleUntil { asked > before }
            Thread.sleep(100)
            idleUntil { true }
        }
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(ShadowToast.getLatestToast())
    }
}
