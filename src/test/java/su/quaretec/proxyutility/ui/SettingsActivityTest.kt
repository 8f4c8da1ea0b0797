/*
 * Covers SettingsActivity: its fragments, its link rows, rows that open other screens, the reset
 * row, and preferences kept in MmkvManager.settingsStorage, which setUp empties before each test.
 * open builds the activity through create, start and resume and idles the main looper so that
 * posted work has run. highlighted reports whether the root layout's overlay holds anything, which
 * is how an invalid stored value is marked. Several tests destroy the activity through its
 * controller and open a new one to prove that values come back from storage and not from views
 * that survive.
 */
package su.quaretec.proxyutility.ui

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.feature.proxy.PerAppProxyActivity
import su.quaretec.proxyutility.firebase.FirebaseMessagingStore
import su.quaretec.proxyutility.firebase.entity.DataLocale
import su.quaretec.proxyutility.firebase.entity.DataLocaleItem
import su.quaretec.proxyutility.firebase.entity.RemoteMessageEntity
import su.quaretec.proxyutility.firebase.entity.RemoteMessageId
import su.quaretec.proxyutility.ui.fragments.AboutSettingsFragment
import su.quaretec.proxyutility.ui.fragments.OtherSettingsFragment
import su.quaretec.proxyutility.ui.fragments.TunnelSettingsFragment
import su.quaretec.proxyutility.ui.fragments.UISettingsFragment
import su.quaretec.proxyutility.ui.widget.CustomSpinner
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.textFilter.InputFilterMinMax

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A getter, so each use reads MmkvManager.settingsStorage at that moment.
     */
    private val settings get() = MmkvManager.settingsStorage

    @Before
    fun setUp() {
        settings.clearAll()
    }

    private fun open(): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun SettingsActivity.highlighted(): Boolean =
        !ReflectionHelpers.callInstanceMethod<Boolean>(getRootLayout().overlay, "isEmpty")

    @Test
    fun opensWithItsFourFragments() {
        val activity = open().get()
        assertEquals(
            listOf(TunnelSettingsFragment::class, UISettingsFragment::class, OtherSettingsFragment::class, AboutSettingsFragment::class),
            activity.supportFragmentManager.fragments.map { it::class }
        )
        // Every fragment must have its view attached to the window, not just be added to the
        // fragment manager.
        assertTrue(activity.supportFragmentManager.fragments.all { it.view?.isAttachedToWindow == true })
        // With empty settings no stored value is invalid, so nothing may be highlighted.
        assertFalse(activity.highlighted())
    }

    @Test
    fun linkRowOpensItsPage() {
        val activity = open().get()
        activity.findViewById<View>(R.id.cl_faq).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Short click opens the FAQ link with ACTION_VIEW.
        assertEquals(activity.getString(R.string.settings_faq_url), intent.dataString)
        // A long click copies the link to the clipboard instead of opening it.
        activity.findViewById<View>(R.id.cl_url_schemes).performLongClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(activity.getString(R.string.settings_url_schemes_url), clip)
    }

    @Test
    fun settingsButtonOpensTheScreenWhoseRowsOpenTheirScreens() {
        val main = launchMain().get()
        main.findViewById<View>(R.id.toolbar_main_settings).performClick()
        val opened = shadowOf(main).nextStartedActivity
        // The main screen's toolbar settings button starts SettingsActivity, and that same intent
        // builds the screen below.
        assertEquals(SettingsActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().get()
        mapOf(
            R.id.cl_about to AboutActivity::class.java.name,
            R.id.cl_statistic to StatisticsSettingsActivity::class.java.name,
            R.id.cl_logs to LogcatActivity::class.java.name,
            R.id.cl_per_app_proxy to PerAppProxyActivity::class.java.name,
            R.id.cl_language to LanguageActivitySettings::class.java.name,
            R.id.cl_routing_profiles to RoutingProfileActivity::class.java.name,
        ).forEach { (row, screen) ->
            activity.findViewById<View>(row).performClick()
            // Each click's intent is taken off the queue here, so every row is checked against its
            // own start.
            assertEquals(screen, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun resetRowClearsTheStoriesAndThePingResults() {
        val stories = FirebaseMessagingStore.getInstance()
        runBlocking { stories.addMessage(RemoteMessageEntity(RemoteMessageId("m"), DataLocale(DataLocaleItem("t", "b")), Long.MAX_VALUE)) }
        // A value in the main storage; the reset must leave that storage with no keys.
        MmkvManager.storage().encode("guid", "120")
        settings.encode("pref_beta_version", true)
        open().get().findViewById<View>(R.id.cl_reset).performClick()
        // The reset finishes after the click returns, so the test waits until the main storage is
        // empty.
        idleUntil { MmkvManager.storage().allKeys().isEmpty() }
        assertTrue(runBlocking { stories.messagesFlow.first() }.isEmpty())
        // The settings are not part of the reset.
        assertTrue(settings.decodeBool("pref_beta_version"))
    }

    @Test
    fun switchIsStoredAndShownOnReopen() {
        val controller = open()
        // The mux block stays disabled while mux is off.
        assertFalse(controller.get().findViewById<View>(R.id.cl_mux_block).isEnabled)
        controller.get().findViewById<View>(R.id.cl_mux_enabled).performClick()
        // A default of false means a missing key fails the check.
        assertTrue(settings.decodeBool("pref_mux_enabled", false))
        // Full teardown, so the next screen can only learn the switch state from storage.
        controller.pause().stop().destroy()

        val again = open().get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.csc_mux_enabled).isChecked)
        // With mux stored as on, the reopened screen enables the mux TCP field.
        assertTrue(again.findViewById<View>(R.id.et_mux_tcp).isEnabled)
    }

    @Test
    fun spinnersStoreTheirValuesAndTheFragmentationTypeSwapsItsBlocks() {
        val activity = open().get()
        // Position 1 of the IP type spinner is stored as "ipv6" and position 1 of the
        // fragmentation spinner as "Advanced".
        activity.findViewById<CustomSpinner>(R.id.spinner_ip_type).setSelection(1)
        activity.findViewById<CustomSpinner>(R.id.spinner_fragmentation_type).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ipv6", settings.decodeString("pref_ip_type"))
        assertEquals("Advanced", settings.decodeString("pref_fragment_type"))
        // The Advanced type hides the Xray fragmentation block and shows the advanced one.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cl_fragmentation_xray_block).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_fragmentation_advanced_block).visibility)
        activity.findViewById<EditText>(R.id.et_fragmentation_advanced_options).setText("packets=1-3")
        // Each text change in the advanced options field is stored under pref_antifilter_params.
        assertEquals("packets=1-3", settings.decodeString("pref_antifilter_params"))
    }

    @Test
    fun invalidStoredPositionIsHighlightedUntilAValidPick() {
        // "7" is not a position the night mode spinner offers.
        settings.encode("pref_ui_mode_night", "7")
        val activity = open().get()
        assertTrue(activity.highlighted())
        // The screen only highlights the bad value and leaves the stored "7" alone until the user
        // picks one.
        assertEquals("7", settings.decodeString("pref_ui_mode_night"))

        activity.findViewById<CustomSpinner>(R.id.spinner_ui_mode).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.highlighted())
        // A pick clears the highlight and stores the picked position as a string.
        assertEquals("1", settings.decodeString("pref_ui_mode_night"))
    }

    @Test
    fun muxConcurrencyStaysWithinItsLimits() {
        val controller = open()
        val field = controller.get().findViewById<EditText>(R.id.et_mux_tcp)
        field.setText("1024")
        // 1024 is the top allowed value, so it is stored. The default of -2 makes a missing key
        // visible.
        assertEquals(1024, settings.decodeInt("pref_mux_concurency", -2))
        field.setText("1025")
        // The filter rejects 1025, and the field ends up empty.
        assertEquals("", field.text.toString())
        field.setText("-2")
        // The rejected 1025 and -2 leave the last stored value, 1024, unchanged.
        assertEquals(1024, settings.decodeInt("pref_mux_concurency", -2))
        controller.pause().stop().destroy()

        // The reopened screen fills the field from storage.
        assertEquals("1024", open().get().findViewById<EditText>(R.id.et_mux_tcp).text.toString())
    }

    @Test
    fun aMultiDigitLowerLimitCanBeTypedDigitByDigit() {
        // With limits 1024 to 65535, the prefixes "1", "10" and "108" are below the minimum. The
        // filter must still accept them, or "1080" could never be typed one digit at a time.
        val field = EditText(open().get()).apply { filters = arrayOf(InputFilterMinMax(1024, 65535)) }
        "1080".forEach { field.append(it.toString()) }
        assertEquals("1080", field.text.toString())
    }
}
