/*
 * Exercises dialogs on a plain BaseActivity: the length limit, counter and buttons of
 * DialogInputCustom, DialogSubscriptionUpdateProgress moving between states, and which dialogs
 * remain after the activity is recreated. One test uses the main screen to check the alerts shown
 * when power is pressed with no subscription and when a clipboard URL gets an error from a
 * loopback host. Helpers find dialogs by tag and run the main looper, so that dialogs that have
 * been shown are attached before lookups.
 */
package su.quaretec.proxyutility.ui

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.feature.main.ui.ConfigGroupActionsDialog
import su.quaretec.proxyutility.util.Utils

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Built lazily, so the main-screen test, which does not touch it, never creates it.
     */
    private val activity by lazy { Robolectric.buildActivity(BaseActivity::class.java).setup().get() }

    /**
     * Runs pending main-looper tasks. show() commits the fragment transaction there, so tag
     * lookups come after idle().
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown(tag: String): Fragment? = activity.supportFragmentManager.findFragmentByTag(tag)

    private fun <T : android.view.View> Fragment.find(id: Int): T = requireView().findViewById<T>(id)!!

    @Test
    fun mainScreenAlertsTellWhyNothingStartedOrWasFetched() {
        // The test expects the clipboard URL's /missing path to end in an alert containing 404.
        val host = loopbackHost(null)
        val main = launchMain().get()
        fun alertText() = (main.supportFragmentManager.findFragmentByTag("DialogAlert") as DialogAlert?)?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()
        // Power with no subscription shows the no-subscriptions alert, and its positive button
        // closes it before the clipboard check.
        main.findViewById<View>(R.id.btn_power).performClick()
        idleUntil { alertText() == main.getString(R.string.main_error_no_subscriptions_description) }
        (main.supportFragmentManager.findFragmentByTag("DialogAlert") as DialogAlert).requireView().findViewById<Button>(R.id.btn_positive).performClick()
        idleUntil { alertText() == null }

        // The clipboard card imports the URL on the clipboard, and the error alert's text must
        // contain the HTTP status.
        Utils.setClipboard(main, "http://127.0.0.1:${host.address.port}/missing")
        main.findViewById<View>(R.id.btn_clipboard).performClick()
        idleUntil { alertText()?.contains("404") == true }
        host.stop(0)
    }

    @Test
    fun titleInputIsLimitedAndCounted() {
        var result: String? = null
        // The TITLE input starts from "abc", so the counter reads 3 of 127 and the neutral button
        // is hidden.
        DialogInputCustom.show(activity, DialogInputCustom.InputType.TITLE, "abc") { result = it }
        idle()
        val input = shown("DialogInputCustom")!!
        val text = input.find<EditText>(R.id.et_text)
        val counter = input.find<TextView>(R.id.tv_symbols_indicator)
        assertEquals("3 / 127", counter.text.toString())
        assertFalse(input.find<Button>(R.id.btn_neutral).isShown)
        // Setting 200 characters is cut down to 127 and the counter follows. The positive button,
        // labelled create, hands the shortened text to the callback.
        text.setText("x".repeat(200))
        assertEquals(127, text.text.length)
        assertEquals("127 / 127", counter.text.toString())
        val create = input.find<Button>(R.id.btn_positive)
        assertEquals(activity.getString(R.string.dialog_subscription_edit_button_create), create.text.toString())
        create.performClick()
        assertEquals("x".repeat(127), result)
    }

    @Test
    fun urlInputResetsWithNeutralAndCancelsWithNegative() {
        val results = mutableListOf<String>()
        DialogInputCustom.show(activity, DialogInputCustom.InputType.IP_URL, "http://a") { results += it }
        idle()
        var input = shown("DialogInputCustom")!!
        assertEquals(activity.getString(R.string.dialog_input_url_symbols_indicator, 8), input.find<TextView>(R.id.tv_symbols_indicator).text.toString())
        // Neutral gives the callback an empty string. Negative on the second dialog gives it
        // nothing and removes the dialog, so results still holds only "".
        input.find<Button>(R.id.btn_neutral).performClick()
        assertEquals(listOf(""), results)
        idle()
        DialogInputCustom.show(activity, DialogInputCustom.InputType.DOMESTIC_DNS, "1.1.1.1") { results += it }
        idle()
        input = shown("DialogInputCustom")!!
        input.find<Button>(R.id.btn_negative).performClick()
        idle()
        assertEquals(listOf(""), results)
        assertNull(shown("DialogInputCustom"))
    }

    @Test
    fun updateProgressMovesBetweenStates() {
        val fm = activity.supportFragmentManager
        // showUpdating followed by showWithState on the same manager keeps the same dialog, as
        // assertSame checks, and only changes its text. ERROR_CONNECTION leaves it cancelable.
        DialogSubscriptionUpdateProgress.showUpdating(fm)
        idle()
        val dialog = shown(DialogSubscriptionUpdateProgress.TAG) as DialogSubscriptionUpdateProgress
        val text = dialog.requireContentView().findViewById<TextView>(R.id.dialog_progress_text)
        assertEquals(activity.getString(R.string.dialog_subscription_update_msg_update), text.text.toString())
        DialogSubscriptionUpdateProgress.showWithState(fm, DialogSubscriptionUpdateProgress.State.ERROR_CONNECTION)
        idle()
        assertSame(dialog, shown(DialogSubscriptionUpdateProgress.TAG))
        assertEquals(activity.getString(R.string.dialog_subscription_update_msg_connection_error), text.text.toString())
        assertTrue(dialog.isCancelable)
        // After dismiss, showWithState shows a new instance, which carries the parsing error text.
        DialogSubscriptionUpdateProgress.dismiss(fm)
        DialogSubscriptionUpdateProgress.showWithState(fm, DialogSubscriptionUpdateProgress.State.ERROR_PARSING)
        idle()
        val next = shown(DialogSubscriptionUpdateProgress.TAG) as DialogSubscriptionUpdateProgress
        assertTrue(next !== dialog)
        assertEquals(
            activity.getString(R.string.dialog_subscription_update_msg_parsing_error),
            next.requireContentView().findViewById<TextView>(R.id.dialog_progress_text).text.toString(),
        )
    }

    @Test
    fun dialogsShownWhenTheActivityIsRebuiltCloseInsteadOfCrashing() {
        // Shows five dialogs, then recreates the activity, and expects none of their tags in the
        // new activity's fragment manager.
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        // A lambda, because recreate() replaces the activity and with it the fragment manager.
        val fm = { controller.get().supportFragmentManager }
        DialogInputCustom.show(controller.get(), DialogInputCustom.InputType.TITLE, "abc") {}
        DialogSubscriptionShare.show(fm(), DialogSubscriptionShare.State.SUCCESS)
        DialogAlert.show(controller.get(), message = "m")
        DialogSubscriptionUpdateProgress.showUpdating(fm())
        ConfigGroupActionsDialog(ConfigGroupsCache("s1", null, emptyList()), true, null).show(fm(), "ConfigGroupActionsDialog")
        idle()
        controller.recreate()
        idle()
        for (tag in listOf("DialogInputCustom", "DialogSubscriptionShare", "DialogAlert", DialogSubscriptionUpdateProgress.TAG, "ConfigGroupActionsDialog")) {
            assertNull(fm().findFragmentByTag(tag))
        }
    }
}
