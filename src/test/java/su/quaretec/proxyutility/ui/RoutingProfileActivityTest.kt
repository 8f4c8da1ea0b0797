/*
 * Robolectric tests of RoutingProfileActivity built on the application's shared
 * routeSettingsRepository. They cover creating a profile through the title dialog, activating it,
 * opening its editor and deleting it with the swipe button. They also export a profile to the
 * clipboard and import it back, import a link returned from the QR scanner, and check that the
 * active mark survives view-holder recycling. Each test drives the menu with RoboMenuItem and then
 * waits on the repository or the list, because saves and list updates complete after the call
 * returns.
 */
package su.quaretec.proxyutility.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.helper.UnderlayButton

@RunWith(RobolectricTestRunner::class)
class RoutingProfileActivityTest {
    /**
     * The same repository the activity uses, so changes made through the UI can be read here
     * directly.
     */
    private val repository = HappApplication.instance.routeSettingsRepository

    @Test
    fun createByTitleActivateAndSwipeToDelete() {
        val activity = Robolectric.buildActivity(RoutingProfileActivity::class.java).setup().get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.create_profile))
        // Idling adds the DialogInputCustom fragment, so its view can be found by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DialogInputCustom")!!.requireView()
        dialog.findViewById<EditText>(R.id.et_text).setText("work")
        dialog.findViewById<View>(R.id.btn_positive).performClick()
        // the list's differ compares on a background thread and posts the new list back
        val list = activity.binding.rvProfiles
        idleUntil { list.adapter!!.itemCount == 1 }
        // Measuring and laying out the list creates the row view holders that the following
        // lookups need.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // The container is VISIBLE while a profile exists and INVISIBLE after the delete below.
        assertEquals(View.VISIBLE, activity.binding.container.visibility)
        val row = list.findViewHolderForAdapterPosition(0)!!
        row.itemView.findViewById<View>(R.id.profile_activated).performClick()
        assertEquals("work", repository.activeProfileName())
        row.itemView.findViewById<View>(R.id.profile_edit).performClick()
        // Tapping edit must open RoutingRulesActivity.
        assertEquals(RoutingRulesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val buttons = LinkedHashMap<Int, MutableList<UnderlayButton>>()
        // fillButtons puts the swipe buttons for this row into the map; key 0 is expected to hold
        // exactly one, and calling its listener with position 0 does what a swipe and tap would.
        activity.swipeHelper.fillButtons(row, buttons, LinkedHashMap())
        buttons.getValue(0).single().clickListener.onClick(0, row)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(repository.findProfile("work"))
        // Deleting the active profile must also clear the active name, and the hidden container
        // shows the list is empty.
        assertNull(repository.activeProfileName())
        assertEquals(View.INVISIBLE, activity.binding.container.visibility)
    }

    @Test
    fun exportThenImportFromTheClipboard() {
        repository.saveProfile(RouteSettingsCache("work"))
        repository.setActiveProfile("work")
        val activity = Robolectric.buildActivity(RoutingProfileActivity::class.java).setup().get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.export_profile))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        idleUntil { clipboard.hasPrimaryClip() }
        // The profile is removed after the export, so only the import can bring it back.
        repository.deleteProfile(repository.findProfile("work")!!)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.import_profile))
        idleUntil { repository.findProfile("work") != null }
        // Exactly one profile must exist, so the import created no duplicate.
        assertEquals(listOf("work"), repository.getProfiles().map { it.name })
    }

    @Test
    fun importFromAScannedQrCode() {
        // The exported link is used as the scanner's SCAN_RESULT, the form in which the activity
        // receives it.
        val link = repository.exportProfile(RouteSettingsCache("work"))
        val activity = Robolectric.buildActivity(RoutingProfileActivity::class.java).setup().get()
        // With CAMERA granted, the menu item is expected to start ScannerActivity for a result,
        // which the next lines check.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.import_qr_profile))
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", link))
        idleUntil { repository.findProfile("work") != null }
    }

    @Test
    fun afterScrollingTheActiveProfileKeepsItsMark() {
        (0 until 30).forEach { repository.saveProfile(RouteSettingsCache("p%02d".format(it))) }
        repository.setActiveProfile("p00")
        val activity = Robolectric.buildActivity(RoutingProfileActivity::class.java).setup().get()
        val list = activity.binding.rvProfiles
        idleUntil { list.adapter!!.itemCount == 30 }
        // A 600-pixel height shows only a few rows, so the scrolling below must recycle view
        // holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 600)
        // Twenty steps of 300 scroll up to 6000 pixels down and the same back, so row 0 is rebound
        // from a recycled holder.
        repeat(20) { list.scrollBy(0, 300) }
        repeat(20) { list.scrollBy(0, -300) }
        val mark = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.profile_activated)
        // Drawables are compared by constantState, since the view holds its own drawable instance
        // and not the one getDrawable returns.
        assertEquals(activity.getDrawable(R.drawable.ic_profile_active_24dp)!!.constantState, mark.drawable.constantState)
    }
}
