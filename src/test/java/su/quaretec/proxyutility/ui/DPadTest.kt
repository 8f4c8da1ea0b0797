/*
 * Checks D-pad focus movement in television mode: setUp makes UiModeManager report a TV before any
 * activity is built, and the qualifiers give a 960x540dp landscape screen. press sends a key to
 * one view and asserts which view holds focus afterwards. Tests walk the main screen's empty-state
 * cards, move from a group's ping button down to its first server once the meta info is hidden,
 * and step through the About settings rows.
 */
package su.quaretec.proxyutility.ui

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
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
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.util.MmkvManager

/** On a TV (screen size too, so that every row is laid out with a size) the D-pad moves focus along the routes the screens' focus managers set. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DPadTest {

    @Before
    fun tv() {
        // Runs before each test, so every activity created in the test already sees television
        // mode.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /** Presses [keyCode] on the focused view [from] and asserts that focus went to [to]. */
    private fun Activity.press(from: Int, keyCode: Int, to: Int) {
        // The key goes only to [from], so [from] has to hold focus for the move to start there.
        // Only ACTION_DOWN is sent.
        findViewById<View>(from).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        assertTrue(findViewById<View>(to).isFocused)
    }

    @Test
    fun mainScreenDPadWalksTheEmptyStateCards() {
        val activity = launchMain().get()
        // requestFocus must succeed on the first card, or the walk would not start from it.
        assertTrue(activity.findViewById<View>(R.id.btn_qr_code).requestFocus())
        activity.press(R.id.btn_qr_code, KeyEvent.KEYCODE_DPAD_DOWN, R.id.btn_clipboard)
        // Right from the clipboard card keeps focus on that card.
        activity.press(R.id.btn_clipboard, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.btn_clipboard)
        // Left is not taken there: the fallback goes back to the first card.
        activity.press(R.id.btn_clipboard, KeyEvent.KEYCODE_DPAD_LEFT, R.id.btn_qr_code)
    }

    /** The main screen's group [g] once its first server row is laid out. */
    private fun MainActivity.group(g: Int): ConfigGroupRecyclerAdapter.MainViewHolder {
        // Waits until group g's holder exists and its inner server list has laid out row 0,
        // because firstServer() reads that row with !!.
        idleUntil { (findViewById<RecyclerView>(R.id.rv_config_groups).findViewHolderForAdapterPosition(g) as? ConfigGroupRecyclerAdapter.MainViewHolder)
            ?.binding?.configGroupRvConfig?.findViewHolderForAdapterPosition(0) != null }
        return findViewById<RecyclerView>(R.id.rv_config_groups).findViewHolderForAdapterPosition(g) as ConfigGroupRecyclerAdapter.MainViewHolder
    }

    private fun ConfigGroupRecyclerAdapter.MainViewHolder.firstServer() = binding.configGroupRvConfig.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cl_config)

    @Test
    fun downFromPingGoesToTheServersOnceTheMetaInfoIsGone() {
        // The subscription first has a profile web page URL, so the web page icon shows. It is
        // then saved with metaParams null and the list reloaded, which hides the meta info row.
        val sub = SubscriptionItem(name = "A", url = "https://127.0.0.1/a", metaParams = MetaParams(profileWebPageUrl = "https://127.0.0.1/web"))
        MmkvManager.saveSubscription(sub, "A")
        MmkvManager.encodeServerConfig("One", ServerConfig(subscriptionId = "A", remarks = "One"))
        val activity = launchMain().get()
        assertTrue(activity.group(0).binding.iconWebPage.isShown)
        MmkvManager.saveSubscription(sub.apply { metaParams = null }, "A")
        activity.mainViewModel.reloadServerList()
        idleUntil { !activity.group(0).binding.configGroupMetaInfo.isShown }
        val group = activity.group(0)
        // With the meta info row hidden, Down from ping must land on the group's first server row.
        assertTrue(group.binding.configGroupPing.requestFocus())
        group.binding.configGroupPing.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(group.firstServer().isFocused)
    }

    @Test
    fun aboutSettingsRowsFollowTheDPad() {
        // SettingsActivity is built on its own, and its About rows are walked by id.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(activity.findViewById<View>(R.id.cl_about).requestFocus())
        activity.press(R.id.cl_about, KeyEvent.KEYCODE_DPAD_DOWN, R.id.cl_faq)
        activity.press(R.id.cl_faq, KeyEvent.KEYCODE_DPAD_DOWN, R.id.cl_url_schemes)
        // The last row keeps focus at the bottom and on the sides.
        activity.press(R.id.cl_url_schemes, KeyEvent.KEYCODE_DPAD_DOWN, R.id.cl_url_schemes)
        activity.press(R.id.cl_url_schemes, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.cl_url_schemes)
        // Up from the last row goes back to the FAQ row.
        activity.press(R.id.cl_url_schemes, KeyEvent.KEYCODE_DPAD_UP, R.id.cl_faq)
    }
}
