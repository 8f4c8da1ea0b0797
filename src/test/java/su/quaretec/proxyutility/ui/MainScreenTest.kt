package su.quaretec.proxyutility.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startShowsStoredGroupsTheirServersAndTheSelection() {
        MmkvManager.saveSubscription(SubscriptionItem(name = "Alpha", url = "https://127.0.0.1/a", createdAt = 1), "subA")
        MmkvManager.saveSubscription(SubscriptionItem(name = "Beta", url = "https://127.0.0.1/b", createdAt = 2), "subB")
        MmkvManager.encodeServerConfig("g1", ServerConfig(subscriptionId = "subA", remarks = "First"))
        MmkvManager.encodeServerConfig("g2", ServerConfig(subscriptionId = "subA", remarks = "Second"))
        MmkvManager.settingsStorage.encode("SELECTED_SERVER", "g2")

        val activity = startMain()
        val list = activity.findViewById<RecyclerView>(R.id.rv_config_groups)
        assertEquals(2, list.adapter!!.itemCount)
        val shown = texts(list)
        assertTrue(shown.containsAll(listOf("Alpha", "Beta", "First", "Second")))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_no_configs).visibility)
        val alpha = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.config_group_rv_config)
        val marks = (0 until 2).map { alpha.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.config_activated).visibility }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), marks)
    }

    @Test
    fun startWithNothingStoredShowsTheEmptyState() {
        val activity = startMain()
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rv_config_groups).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_no_configs).visibility)
    }
}
