/*
 * Checks the per-app proxy screen against a fake package list. setUp empties the settings store
 * and installs two packages into Robolectric's package manager: one requests INTERNET and one
 * requests nothing. The test expects only the network app to be listed. It then selects that app,
 * picks mode 2 in the spinner and waits for both to land in MmkvManager.settingsStorage. A second,
 * fresh activity must read them back, showing the checkbox ticked and the spinner at position 2.
 */
package su.quaretec.proxyutility.feature.proxy

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.CheckBox
import android.widget.TextView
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
import su.quaretec.proxyutility.AppConfig
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.ui.idleUntil
import su.quaretec.proxyutility.ui.widget.CustomSpinner
import su.quaretec.proxyutility.util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class PerAppProxyActivityTest {
    private val store get() = MmkvManager.settingsStorage

    /**
     * Package name and label both come from name, so install("Browser", ...) gives
     * com.example.Browser labelled Browser. The two packages here differ only in their
     * requestedPermissions.
     */
    private fun install(name: String, vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.$name"
            requestedPermissions = arrayOf(*permissions)
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.$name"
                nonLocalizedLabel = name
            }
        })
    }

    @Before
    fun setUp() {
        // Cleared so each test starts with no stored mode or selection.
        store.clearAll()
        install("Browser", Manifest.permission.INTERNET)
        install("Calculator")
    }

    @Test
    fun listsNetworkAppsAndStoresModeAndSelection() {
        val controller = Robolectric.buildActivity(PerAppProxyActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.rv_apps)
        // The list fills asynchronously, so this waits until its first row is bound before
        // counting items.
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Browser", row.findViewById<TextView>(R.id.name).text.toString())

        row.findViewById<android.view.View>(R.id.container).performClick()
        controller.get().findViewById<CustomSpinner>(R.id.spinner_mode).setSelection(2)
        // The mode write is awaited through the store rather than the UI; the selected set is read
        // only after it.
        idleUntil { store.decodeInt(AppConfig.PREF_PER_APP_PROXY_MODE) == 2 }
        assertEquals(setOf("com.example.Browser"), store.decodeStringSet(AppConfig.PREF_PER_APP_PROXY_SET, null))
        // The first activity is taken down fully, so the second one must rebuild its state from
        // the store.
        controller.pause().stop().destroy()

        val again = Robolectric.buildActivity(PerAppProxyActivity::class.java).setup().get()
        val rows = again.findViewById<RecyclerView>(R.id.rv_apps)
        // Both the row binding and the restored spinner position may arrive later, so the test
        // waits for both.
        idleUntil { rows.findViewHolderForAdapterPosition(0) != null && again.findViewById<CustomSpinner>(R.id.spinner_mode).selectedItemPosition == 2 }
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.check_box).isChecked)
    }
}
