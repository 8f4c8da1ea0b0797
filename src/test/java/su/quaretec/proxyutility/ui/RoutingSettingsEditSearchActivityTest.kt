/*
 * Tests the path from RoutingSettingsActivity to RoutingSettingsEditActivity to
 * RoutingSettingsEditSearchActivity, which pass the profile name, the rule type and the geo file
 * type to each other as string extras. saveProfileWithGeoIp saves a "work" profile with
 * geoipUpdated set and writes a three-line geoip.dat into its geoFilesPath, and the search screen
 * builds its list from that file. names forces a measure and layout pass so the RecyclerView
 * creates row views under Robolectric, then reads each row's name text. The search tests check
 * filtering, adding a tapped rule to directIpRules, redrawing only the changed row, and binding a
 * reused holder.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.feature.routing.settings.RoutingSettingsEditActivity
import su.quaretec.proxyutility.ui.adapters.GeoFileSearchRecyclerAdapter

@RunWith(RobolectricTestRunner::class)
class RoutingSettingsEditSearchActivityTest {
    private val repository = HappApplication.instance.routeSettingsRepository

    private fun saveProfileWithGeoIp() {
        // A non-null geoipUpdated, together with the file written below, gives the search screen
        // GeoIP entries to list.
        repository.saveProfile(RouteSettingsCache("work", RouteSettingsCache.RoutingSettings(geoipUpdated = 1L)))
        // mkdirs because the profile's folder need not exist before any download.
        val folder = File(repository.findProfile("work")!!.settings.geoFilesPath).apply { mkdirs() }
        // Three codes, so the search list holds three rules plus a letter row for each.
        File(folder, "geoip.dat").writeText("CN\nRU\nPRIVATE\n")
    }

    private fun RecyclerView.names(): List<String> {
        // An exact 1000 by 2000 size gives room for all six rows. Without measure and layout the
        // RecyclerView has no children, and childCount would be 0.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
        // Only rows that were laid out are children, so this returns the visible names in screen
        // order.
        return (0 until childCount).map { (getChildAt(it) as android.view.ViewGroup).findViewById<TextView>(R.id.geo_file_value_name).text.toString() }
    }

    @Test
    fun ruleTypeRowsOpenTheirEditScreenAndTheGlobalSwitchIsSaved() {
        saveProfileWithGeoIp()
        val settings = Robolectric.buildActivity(RoutingSettingsActivity::class.java, Intent().putExtra("routingNameProfile", "work")).setup().get()
        // Clicking the row toggles the switch and saves proxyGlobal to the profile at once.
        settings.findViewById<View>(R.id.cl_proxy_edit_switch).performClick()
        assertTrue(settings.findViewById<SwitchCompat>(R.id.csc_proxy_global).isChecked)
        assertTrue(repository.findProfile("work")!!.settings.proxyGlobal)

        settings.findViewById<View>(R.id.cl_direct).performClick()
        val edit = shadowOf(settings).nextStartedActivity
        assertEquals(RoutingSettingsEditActivity::class.java.name, edit.component?.className)
        // The DIRECT row passes its rule type as "DIRECT" to the edit screen.
        assertEquals("DIRECT", edit.getStringExtra("routingSettingsEditType"))
        val editScreen = Robolectric.buildActivity(RoutingSettingsEditActivity::class.java, edit).setup().get()
        // The profile has no DIRECT rules yet, so the edit screen shows the empty text.
        assertEquals("No rules", editScreen.findViewById<TextView>(R.id.tv_rules).text)
        editScreen.findViewById<View>(R.id.cl_geoip).performClick()
        val search = shadowOf(editScreen).nextStartedActivity
        // The GeoIP row forwards the profile name and rule type and adds "GEOIP" as the geo file
        // type.
        assertEquals(listOf("work", "DIRECT", "GEOIP"), listOf("routingNameProfile", "routingSettingsEditType", "routingSettingsGeoFileType").map { search.getStringExtra(it) })
    }

    @Test
    fun searchFiltersTheGeoFileRulesAndAddsTheTappedOne() {
        saveProfileWithGeoIp()
        val intent = Intent().putExtra("routingNameProfile", "work").putExtra("routingSettingsEditType", "DIRECT").putExtra("routingSettingsGeoFileType", "GEOIP")
        val activity = Robolectric.buildActivity(RoutingSettingsEditSearchActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("GeoIP rules", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        val list = activity.findViewById<RecyclerView>(R.id.rv_geo_file_groups)
        // Entries are sorted and grouped under a letter row, so CN, PRIVATE and RU give six rows.
        // Each letter row is followed by "geoip:" and the code in lower case.
        assertEquals(listOf("C", "geoip:cn", "P", "geoip:private", "R", "geoip:ru"), list.names())

        activity.findViewById<EditText>(R.id.et_routing_content).setText("ru")
        // Filtering finishes after setText returns, so the test waits for the item count. "ru"
        // matches only geoip:ru, and its letter row is dropped.
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("geoip:ru"), list.names())
        // Tapping a rule's name adds it to the profile's DIRECT IP rules.
        list.getChildAt(0).findViewById<View>(R.id.geo_file_value_name).performClick()
        assertEquals(listOf("geoip:ru"), repository.findProfile("work")!!.settings.directIpRules)
    }

    /** The GeoIP rules of the saved profile "work", as the DIRECT rule type's search lists them. */
    private fun directGeoIpList(): RecyclerView {
        saveProfileWithGeoIp()
        val intent = Intent().putExtra("routingNameProfile", "work").putExtra("routingSettingsEditType", "DIRECT").putExtra("routingSettingsGeoFileType", "GEOIP")
        val activity = Robolectric.buildActivity(RoutingSettingsEditSearchActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.rv_geo_file_groups)
    }

    @Test
    fun aTappedRuleIsRedrawnInPlace() {
        val list = directGeoIpList()
        // Lays out the list so that child 1, the geoip:cn rule, exists to be tapped.
        list.names()
        val events = mutableListOf<String>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Records whether the change carried a payload, which distinguishes a partial rebind
            // from a full one.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { events += "changed $positionStart ${payload != null}" }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events += "inserted $positionStart" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events += "removed $positionStart" }
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) { events += "moved $fromPosition" }
        })
        list.getChildAt(1).findViewById<View>(R.id.geo_file_value_name).performClick()
        idleUntil { events.isNotEmpty() }
        // Exactly one change, at position 1 with a payload, and no insert, removal or move: the
        // tapped row is redrawn in place.
        assertEquals(listOf("changed 1 true"), events)
    }

    @Test
    fun aRecycledHolderShowsTheLetterRowWithoutClick() {
        val list = directGeoIpList()
        val adapter = list.adapter as GeoFileSearchRecyclerAdapter
        // Builds a holder by hand to imitate RecyclerView reusing one holder for different
        // positions.
        val holder = adapter.onCreateViewHolder(list, 0)
        // Binding position 5 (the clickable geoip:ru rule) and then position 0 (the "C" letter
        // row) into the same holder; the second bind must remove the click action left by the
        // first.
        adapter.onBindViewHolder(holder, 5)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("C", holder.binding.geoFileValueName.text.toString())
        holder.binding.geoFileValueName.performClick()
        // Clicking the reused letter row must add nothing, so directIpRules stays empty.
        assertEquals(emptyList<String>(), repository.findProfile("work")!!.settings.directIpRules)
    }
}
