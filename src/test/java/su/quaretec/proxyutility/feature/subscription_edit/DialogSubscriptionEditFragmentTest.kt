/*
 * Checks the subscription edit dialog through MainActivity under Robolectric: opening it empty
 * from the add menu, opening it for an existing subscription from the group actions, and keeping
 * an edited URL in the view model's saved state. A loopback host serving one vless link is the
 * source for a changed URL, and it is stopped after each test. Tests that need an existing group
 * seed MmkvManager before launching the activity, so the main list starts with that group.
 */
package su.quaretec.proxyutility.feature.subscription_edit

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.SavedStateHandle
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.ui.MainActivity
import su.quaretec.proxyutility.ui.addMenu
import su.quaretec.proxyutility.ui.groupAction
import su.quaretec.proxyutility.ui.idleUntil
import su.quaretec.proxyutility.ui.loopbackHost
import su.quaretec.proxyutility.ui.shown
import su.quaretec.proxyutility.ui.launchMain
import su.quaretec.proxyutility.ui.texts
import su.quaretec.proxyutility.util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class DialogSubscriptionEditFragmentTest {
    /** A subscription host on 127.0.0.1 answering one link. */
    private val host = loopbackHost("vless://u@b.example:443#Fetched")

    @After
    fun stop() = host.stop(0)

    /**
     * Waits for the dialog's view before calling requireView, which throws on a fragment whose
     * view has not been created yet.
     */
    private fun MainActivity.editView(): View {
        idleUntil { shown<DialogSubscriptionEditFragment>()?.view != null }
        return shown<DialogSubscriptionEditFragment>()!!.requireView()
    }

    @Test
    fun addMenuOpensAnEmptyDialogWhoseSaveNeedsAUrl() {
        val main = launchMain().get()
        main.addMenu(R.id.add_config)
        val view = main.editView()
        val save = view.findViewById<Button>(R.id.btn_save)
        val url = view.findViewById<EditText>(R.id.et_url)
        // A fresh dialog has an empty URL, so save starts disabled. Setting a URL enables it, and
        // setting only spaces disables it again, so whitespace alone counts as no URL.
        assertFalse(save.isEnabled)
        url.setText("https://example.org/sub")
        idleUntil { save.isEnabled }
        url.setText("  ")
        idleUntil { !save.isEnabled }
    }

    @Test
    fun editFromTheGroupActionsIsListedAndANewUrlIsImported() {
        // Group g1 holds one server of subscription s1, so the main list shows a group whose
        // actions menu can be opened.
        MmkvManager.saveSubscription(SubscriptionItem(name = "Old", url = "http://127.0.0.1:1/a"), "s1")
        MmkvManager.encodeServerConfig("g1", ServerConfig(subscriptionId = "s1", remarks = "First"))
        val main = launchMain().get()
        val list = main.findViewById<RecyclerView>(R.id.rv_config_groups)
        // In the group actions, third_action opens the edit dialog for that group's subscription,
        // prefilled with its stored URL as the next assertion checks.
        main.groupAction(R.id.third_action)
        var view = main.editView()
        assertEquals("http://127.0.0.1:1/a", view.findViewById<EditText>(R.id.et_url).text.toString())
        view.findViewById<EditText>(R.id.et_title).setText("New")
        view.findViewById<Button>(R.id.btn_save).performClick()
        // Saving a changed title must show the new name in the main list and close the dialog.
        idleUntil { "New" in texts(list) && main.shown<DialogSubscriptionEditFragment>() == null }

        main.groupAction(R.id.third_action)
        view = main.editView()
        // The second edit points the same subscription at the loopback host. The test then waits
        // for the fetched server "Fetched" to be listed, and the stored name is still "New", so a
        // URL change imports without renaming the subscription.
        view.findViewById<EditText>(R.id.et_url).setText("http://127.0.0.1:${host.address.port}/b")
        idleUntil { view.findViewById<Button>(R.id.btn_save).isEnabled }
        view.findViewById<Button>(R.id.btn_save).performClick()
        idleUntil { "Fetched" in texts(list) }
        assertEquals("New", MmkvManager.decodeSubscription("s1")!!.name)
    }

    @Test
    fun anEditedUrlIsKeptInTheSavedState() {
        // Builds the view model straight from a SavedStateHandle that holds state for s1, so the
        // result of updateUrl can be read back from the handle under STATE_KEY, which is what a
        // rebuilt view model would read.
        val handle = SavedStateHandle(mapOf(SubscriptionEditViewModel.STATE_KEY to SubscriptionEditState("s1", false)))
        SubscriptionEditViewModel(handle).updateUrl("https://example.org/sub")
        assertEquals("https://example.org/sub", handle.get<SubscriptionEditState>(SubscriptionEditViewModel.STATE_KEY)!!.url)
    }
}
