/*
 * Drives the update check on the settings screen against the ApiServer stub. Each test starts a
 * fresh server on a free port and points the api.base.url property at it. It posts what a channel
 * offers, clicks the rows, then waits for a dialog or a toast.
 */
package su.quaretec.proxyutility.util

import android.view.View
import android.widget.TextView
import apiserver.ApiServer
import java.net.HttpURLConnection
import java.net.URL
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
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        // Settings are cleared so that the beta toggle starts from its default in every test.
        MmkvManager.settingsStorage.clearAll()
        server = ApiServer.start(0)
        System.setProperty("api.base.url", server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
        // The property is cleared so that later tests do not reach the stopped server.
        System.clearProperty("api.base.url")
    }

    /** What the API offers as the newest build of a channel. */
    private fun post(channel: String, json: String) {
        // The stub keeps a POST body under its path, and the app's GET of app/version/<channel>
        // later receives that body.
        val connection = URL(server.baseUrl() + "app/version/$channel").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toByteArray()) }
        // A 200 response confirms the stub stored the body.
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun checkRowOffersANewerBetaVersion() {
        post("beta", """{"versionCode":1100,"versionName":"1.12.0","url":"https://site.example/app"}""")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The beta toggle is switched on before the check, so the beta channel is the one queried.
        activity.findViewById<View>(R.id.csc_beta_version_enabled).performClick()
        activity.findViewById<View>(R.id.cl_check_update).performClick()
        // The check runs asynchronously, so the test waits until a dialog exists before reading
        // its text.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_update_version).text
        assertEquals(activity.getString(R.string.update_available, "1.12.0"), text.toString())
    }

    @Test
    fun checkRowShowsNoDialogWithoutANewerVersionOrOnError() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // First pass: nothing has been posted, so the stub answers 404 and a failure toast is
        // expected. Second pass: release offers 1099, which does not count as newer, so the "no
        // update" toast is expected.
        for (none in listOf(false, true)) {
            if (none) post("release", """{"versionCode":1099,"versionName":"1.11.0"}""")
            activity.findViewById<View>(R.id.cl_check_update).performClick()
            val toast = activity.getString(if (none) R.string.update_none else R.string.toast_failure)
            idleUntil { ShadowToast.getTextOfLatestToast() == toast }
        }
        // Neither outcome may open the update dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
