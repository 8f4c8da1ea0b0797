package su.quaretec.proxyutility.ui

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.quaretec.proxyutility.R

/** On a TV (screen size too, so that every row is laid out with a size) the D-pad moves focus along the routes the screens' focus managers set. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DPadTest {

    @Before
    fun tv() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /** Presses [keyCode] on the focused view [from] and asserts that focus went to [to]. */
    private fun Activity.press(from: Int, keyCode: Int, to: Int) {
        findViewById<View>(from).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        assertTrue(findViewById<View>(to).isFocused)
    }

    @Test
    fun mainScreenDPadWalksTheEmptyStateCards() {
        val activity = launchMain().get()
        assertTrue(activity.findViewById<View>(R.id.btn_qr_code).requestFocus())
        activity.press(R.id.btn_qr_code, KeyEvent.KEYCODE_DPAD_DOWN, R.id.btn_clipboard)
        activity.press(R.id.btn_clipboard, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.btn_clipboard)
        // Left is not taken there: the fallback goes back to the first card.
        activity.press(R.id.btn_clipboard, KeyEvent.KEYCODE_DPAD_LEFT, R.id.btn_qr_code)
    }

    @Test
    fun aboutSettingsRowsFollowTheDPad() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(activity.findViewById<View>(R.id.cl_about).requestFocus())
        activity.press(R.id.cl_about, KeyEvent.KEYCODE_DPAD_DOWN, R.id.cl_faq)
        activity.press(R.id.cl_faq, KeyEvent.KEYCODE_DPAD_DOWN, R.id.cl_url_schemes)
        // The last row keeps focus at the bottom and on the sides.
        activity.press(R.id.cl_url_schemes, KeyEvent.KEYCODE_DPAD_DOWN, R.id.cl_url_schemes)
        activity.press(R.id.cl_url_schemes, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.cl_url_schemes)
        activity.press(R.id.cl_url_schemes, KeyEvent.KEYCODE_DPAD_UP, R.id.cl_faq)
    }
}
