package su.quaretec.proxyutility.ui

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.quaretec.proxyutility.R

/** On a TV the D-pad moves focus along the routes the screens' focus managers set. */
@RunWith(RobolectricTestRunner::class)
class DPadTest {

    @Before
    fun tv() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    private fun Activity.press(keyCode: Int): Int {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        return currentFocus!!.id
    }

    @Test
    fun mainScreenStartsFocusedAndTheDPadWalksTheHeader() {
        val activity = launchMain().get()
        assertEquals(R.id.toolbar_main_settings, activity.currentFocus!!.id)
        assertEquals(R.id.toolbar_main_add, activity.press(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(R.id.btn_subscriptions, activity.press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(R.id.btn_info, activity.press(KeyEvent.KEYCODE_DPAD_RIGHT))
    }

    @Test
    fun aboutSettingsRowsFollowTheDPad() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.cl_about).requestFocus()
        assertEquals(R.id.cl_faq, activity.press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(R.id.cl_url_schemes, activity.press(KeyEvent.KEYCODE_DPAD_DOWN))
        // The last row keeps focus at the bottom and on the sides.
        assertEquals(R.id.cl_url_schemes, activity.press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(R.id.cl_url_schemes, activity.press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(R.id.cl_faq, activity.press(KeyEvent.KEYCODE_DPAD_UP))
    }
}
