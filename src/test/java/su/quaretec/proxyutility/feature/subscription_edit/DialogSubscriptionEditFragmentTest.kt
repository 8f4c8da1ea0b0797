package su.quaretec.proxyutility.feature.subscription_edit

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.ui.DialogHostActivity
import su.quaretec.proxyutility.util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class DialogSubscriptionEditFragmentTest {
    private val activity = Robolectric.buildActivity(DialogHostActivity::class.java).setup().get()

    /** Lets the data binding's frame callback run. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun open(subId: String): Fragment {
        DialogSubscriptionEditFragment.show(activity.supportFragmentManager, subId, android.R.id.content)
        idle()
        return activity.supportFragmentManager.fragments.single { it is DialogSubscriptionEditFragment }
    }

    @Test
    fun saveIsEnabledOnlyWithUrl() {
        val dialog = open("new")
        val save = dialog.requireView().findViewById<Button>(R.id.btn_save)
        val url = dialog.requireView().findViewById<EditText>(R.id.et_url)
        assertFalse(save.isEnabled)
        url.setText("https://example.org/sub")
        idle()
        assertTrue(save.isEnabled)
        url.setText("  ")
        idle()
        assertFalse(save.isEnabled)
    }

    @Test
    fun saveStoresTheSubscriptionAndAsksForReimportWhenUrlChanged() {
        MmkvManager.saveSubscription(SubscriptionItem(name = "Old", url = "https://a.example/sub"), "s1")
        val dialog = open("s1")
        val view = dialog.requireView()
        assertEquals("https://a.example/sub", view.findViewById<EditText>(R.id.et_url).text.toString())
        view.findViewById<EditText>(R.id.et_title).setText("New")
        view.findViewById<Button>(R.id.btn_save).performClick()
        idle()
        assertEquals("New", MmkvManager.decodeSubscription("s1")!!.name)
        assertEquals(listOf("s1" to false), activity.edited)
        assertTrue(activity.supportFragmentManager.fragments.none { it is DialogSubscriptionEditFragment })

        val again = open("s1").requireView()
        again.findViewById<EditText>(R.id.et_url).setText("https://b.example/sub")
        idle()
        again.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals("https://b.example/sub", MmkvManager.decodeSubscription("s1")!!.url)
        assertEquals("s1" to true, activity.edited.last())
    }
}
