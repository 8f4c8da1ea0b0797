package su.quaretec.proxyutility.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowVpnService
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.ServerAffiliationInfo
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.enums.EPingType
import su.quaretec.proxyutility.dto.enums.SubscriptionAutoConnectType
import su.quaretec.proxyutility.feature.main.ui.ConfigGroupActionsDialog
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.feature.subscription_edit.DialogSubscriptionEditFragment
import su.quaretec.proxyutility.service.XRayVpnService
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.StorageUtil
import su.quaretec.proxyutility.util.Utils

/** The main list's actions, tapped as a user does; pings go to ports and a test URL on 127.0.0.1. */
// A window as wide as the list is laid out (layOut), so the window's own layout passes keep the rows' width.
@Config(qualifiers = "w1080dp-h4000dp")
@RunWith(RobolectricTestRunner::class)
class MainListActionsTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val settings get() = MmkvManager.settingsStorage
    private val openPort = ServerSocket(0, 50, loopback)
    private val closedPort = ServerSocket(0, 50, loopback).use { it.localPort }

    @After
    fun close() {
        openPort.close()
        Utils.premium = false
    }

    private fun sub(id: String, name: String, createdAt: Long, setup: SubscriptionItem.() -> Unit = {}) =
        MmkvManager.saveSubscription(SubscriptionItem(name = name, url = "http://127.0.0.1/$id", createdAt = createdAt).apply(setup), id)

    private fun server(guid: String, subId: String, name: String, port: Int = openPort.localPort) {
        val config = HappConfigManager.parseLink("vless://0b4f2c1e-1a2b-4c3d-8e9f-001122334455@127.0.0.1:$port?encryption=none#$name")!!
        config.subscriptionId = subId
        MmkvManager.encodeServerConfig(guid, config)
    }

    private fun group(activity: MainActivity, pos: Int) =
        layOut(activity).findViewHolderForAdapterPosition(pos) as ConfigGroupRecyclerAdapter.MainViewHolder

    private fun rows(activity: MainActivity, pos: Int): RecyclerView = group(activity, pos).binding.configGroupRvConfig

    private fun row(activity: MainActivity, g: Int, pos: Int): View = rows(activity, g).findViewHolderForAdapterPosition(pos)!!.itemView

    private fun names(activity: MainActivity, g: Int) = rows(activity, g).let { list ->
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.config_name)?.text.toString() }
    }

    private fun ping(activity: MainActivity, g: Int, pos: Int) = row(activity, g, pos).findViewById<TextView>(R.id.config_affiliation_info).text.toString()

    private fun groupNames(activity: MainActivity) = (0 until layOut(activity).adapter!!.itemCount).map { group(activity, it).binding.configGroupName.text.toString() }

    /** Sends one touch event to a server list; raw coordinates are global ones, as a finger's are. */
    private fun touch(list: RecyclerView, action: Int, x: Float, y: Float, down: Long) {
        val at = Point().also { list.getGlobalVisibleRect(Rect(), it) }
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at.x, y + at.y, 0)
        event.offsetLocation(-at.x.toFloat(), -at.y.toFloat())
        list.dispatchTouchEvent(event)
    }

    private fun frame(list: RecyclerView) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        list.draw(Canvas())
    }

    /**
     * Swipes server row [pos] of group [g] sideways with a finger. Frames are drawn while the row moves and
     * animates, as a device does, until its buttons open; gives the rects of the buttons drawn.
     */
    private fun swipe(activity: MainActivity, g: Int, pos: Int, left: Boolean): List<Rect> {
        val list = rows(activity, g)
        val helper = group(activity, g).swipeHelper!!
        val before = helper.underlayButtons
        val item = list.findViewHolderForAdapterPosition(pos)!!.itemView
        val y = (item.top + item.bottom) / 2f
        val step = list.width * if (left) -0.1f else 0.1f
        val from = list.width * if (left) 0.9f else 0.1f
        val down = SystemClock.uptimeMillis()
        touch(list, MotionEvent.ACTION_DOWN, from, y, down)
        for (i in 1..8) {
            touch(list, MotionEvent.ACTION_MOVE, from + step * i, y, down)
            frame(list)
        }
        touch(list, MotionEvent.ACTION_UP, from + step * 8, y, down)
        // The row is drawn after each task (the animation's frames among them) until the buttons open.
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            if (helper.underlayButtons !== before) break
            list.draw(Canvas())
        }
        return helper.underlayButtons.map { it.bounds!! }
    }

    /** Taps a drawn swipe button of group [g]'s list; the tap redraws the row once. Gives the buttons then open. */
    private fun tap(activity: MainActivity, g: Int, button: Rect): List<Rect> {
        val list = rows(activity, g)
        val down = SystemClock.uptimeMillis()
        touch(list, MotionEvent.ACTION_DOWN, button.exactCenterX(), button.exactCenterY(), down)
        touch(list, MotionEvent.ACTION_UP, button.exactCenterX(), button.exactCenterY(), down)
        frame(list)
        return group(activity, g).swipeHelper!!.underlayButtons.map { it.bounds!! }
    }

    private fun actionsDialog(activity: MainActivity, g: Int): View {
        group(activity, g).binding.configGroupMore.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag(ConfigGroupActionsDialog::class.java.simpleName) != null }
        return (activity.supportFragmentManager.findFragmentByTag(ConfigGroupActionsDialog::class.java.simpleName) as ConfigGroupActionsDialog)
            .requireDialog().findViewById(R.id.config_group_actions)
    }

    private fun shareDialogs(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<DialogSubscriptionShare>().size

    private fun clipboard() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    private var started = 0

    /** VPN consent was given before, so a start needs no consent screen. */
    private fun vpnConsentGiven() = ShadowVpnService.setPrepareResult(null)

    /** Starts of the VPN service so far. */
    private fun startedServices(): Int {
        started += generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .count { it.component?.className == XRayVpnService::class.java.name }
        return started
    }

    /** A delay-test URL on 127.0.0.1; [answer] runs for the n-th request (0-based). */
    private fun testUrl(answer: (Int) -> Unit = {}): HttpServer {
        val count = AtomicInteger()
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        http.createContext("/") { answer(count.getAndIncrement()); it.sendResponseHeaders(204, -1); it.close() }
        http.start()
        settings.encode("pref_delay_test_url", "http://127.0.0.1:${http.address.port}/")
        return http
    }

    @Test
    fun tapOnAServerSelectsItAndStoresTheMark() {
        sub("subA", "Alpha", 1)
        server("g1", "subA", "One")
        server("g2", "subA", "Two")
        settings.encode("SELECTED_SERVER", "g1")
        val activity = startMain()
        row(activity, 0, 1).findViewById<View>(R.id.cl_config).performClick()
        idleUntil { row(activity, 0, 1).findViewById<View>(R.id.config_activated).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, row(activity, 0, 0).findViewById<View>(R.id.config_activated).visibility)
        assertEquals("g2", settings.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun selectInTheGroupActionsSelectsTheFirstServerOnlyWhenNoneOfTheGroupIs() {
        sub("subA", "Alpha", 1)
        sub("subB", "Beta", 2)
        server("g1", "subA", "One")
        server("g2", "subB", "Two")
        server("g3", "subB", "Three")
        settings.encode("SELECTED_SERVER", "g1")
        val activity = startMain()
        actionsDialog(activity, 1).findViewById<View>(R.id.fourth_action).performClick()
        idleUntil { row(activity, 1, 0).findViewById<View>(R.id.config_activated).visibility == View.VISIBLE }
        assertEquals("g2", settings.decodeString("SELECTED_SERVER"))
        row(activity, 1, 1).findViewById<View>(R.id.cl_config).performClick()
        idleUntil { settings.decodeString("SELECTED_SERVER") == "g3" }
        actionsDialog(activity, 1).findViewById<View>(R.id.fourth_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("g3", settings.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun swipePingShowsTheDelayOfAListeningPortAndFailsOnAClosedOne() {
        sub("subA", "Alpha", 1)
        sub("subB", "Beta", 2)
        server("g1", "subA", "Open")
        server("g2", "subB", "Closed", closedPort)
        val activity = startMain()
        tap(activity, 0, swipe(activity, 0, 0, left = true)[0])
        idleUntil { ping(activity, 0, 0).endsWith(" ms") }
        assertTrue(MmkvManager.load("g1")!!.ping > 0)
        tap(activity, 1, swipe(activity, 1, 0, left = true)[0])
        idleUntil { ping(activity, 1, 0) == "Failed" }
        assertEquals(-1L, MmkvManager.load("g2")!!.ping)
    }

    @Test
    fun groupPingUsesTheSubscriptionsPingType() {
        sub("subA", "Alpha", 1) { metaParams = MetaParams(pingType = EPingType.ICMP) }
        sub("subB", "Beta", 2) { metaParams = MetaParams(pingType = EPingType.REAL) }
        server("g1", "subA", "Icmp", closedPort)
        server("g2", "subB", "Real")
        val http = testUrl()
        try {
            val activity = startMain()
            group(activity, 0).binding.configGroupPing.performClick()
            group(activity, 1).binding.configGroupPing.performClick()
            // ICMP answers from the host whatever the port; the real ping reaches the test URL.
            idleUntil { ping(activity, 0, 0).endsWith(" ms") && ping(activity, 1, 0).endsWith(" ms") }
            http.stop(0)
            group(activity, 1).binding.configGroupPing.performClick()
            idleUntil { ping(activity, 1, 0) == "Failed" }
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun swipeDeleteRemovesTheServerAndMovesTheSelectionWithinItsGroup() {
        sub("subA", "Alpha", 1)
        server("g1", "subA", "One")
        server("g2", "subA", "Two")
        settings.encode("SELECTED_SERVER", "g1")
        val activity = startMain()
        val buttons = swipe(activity, 0, 0, left = false)
        assertEquals(1, buttons.size)
        tap(activity, 0, buttons[0])
        idleUntil { names(activity, 0) == listOf("Two") }
        assertNull(MmkvManager.decodeServerConfig("g1"))
        assertEquals("g2", settings.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun swipeShareCopiesTheLinkShowsItsQrAndExportsJsonButNotForACustomConfig() {
        // One server per group: each group's list has its own swipe helper.
        listOf("g1", "g2", "g3").forEachIndexed { i, guid -> sub("sub$i", "Sub$i", i + 1L); server(guid, "sub$i", "Server$i") }
        val activity = startMain()
        val open = swipe(activity, 0, 0, left = true)
        assertEquals(2, open.size)
        val share = tap(activity, 0, open[1])
        assertEquals(3, share.size)
        tap(activity, 0, share[0])
        idleUntil { shareDialogs(activity) == 1 }
        assertEquals(HappConfigManager.getLink("g1"), clipboard())
        assertTrue(clipboard()!!.startsWith("vless://"))
        tap(activity, 1, tap(activity, 1, swipe(activity, 1, 0, left = true)[1])[1])
        idleUntil { shareDialogs(activity) == 2 }
        val qr = activity.supportFragmentManager.fragments.filterIsInstance<DialogSubscriptionShare>().last()
        assertEquals(View.VISIBLE, qr.requireDialog().findViewById<View>(R.id.dialog_share_qr_main).visibility)
        tap(activity, 2, tap(activity, 2, swipe(activity, 2, 0, left = true)[1])[2])
        idleUntil { shareDialogs(activity) == 3 }
        assertTrue(clipboard()!!.contains("\"outbounds\""))

        activity.mainViewModel.appendCustomConfig("""{"outbounds":[{"protocol":"freedom"}]}""")
        activity.mainViewModel.reloadServerList()
        idleUntil { layOut(activity).adapter!!.itemCount == 4 }
        assertEquals(1, swipe(activity, 3, 0, left = true).size)
    }

    @Test
    fun deleteInTheGroupActionsRemovesTheSubscriptionItsServersAndItsPin() {
        sub("subA", "Alpha", 1)
        sub("subB", "Beta", 2)
        server("g1", "subA", "One")
        server("g2", "subB", "Two")
        val activity = startMain()
        activity.mainViewModel.pinSubscription("subB")
        idleUntil { groupNames(activity) == listOf("Beta", "Alpha") }
        actionsDialog(activity, 0).findViewById<View>(R.id.fifth_action).performClick()
        idleUntil { groupNames(activity) == listOf("Alpha") }
        assertNull(MmkvManager.decodeSubscription("subB"))
        assertNull(MmkvManager.decodeServerConfig("g2"))
        assertNull(StorageUtil().getString("pinSubIdInStorage"))
    }

    @Test
    fun thePinnedGroupComesFirstCollapsedAndATapOnItsPinUnpinsIt() {
        sub("subA", "Alpha", 1)
        sub("subB", "Beta", 2)
        server("g1", "subA", "One")
        server("g2", "subB", "Two")
        val activity = startMain()
        assertEquals(View.GONE, group(activity, 0).binding.configGroupPin.visibility)
        // Nothing on the screen pins a group (the pin view shows on the pinned one only): the view model's toggle does.
        activity.mainViewModel.pinSubscription("subB")
        idleUntil { groupNames(activity) == listOf("Beta", "Alpha") }
        assertEquals(View.VISIBLE, group(activity, 0).binding.configGroupPin.visibility)
        assertFalse(activity.mainViewModel.configGroups.value!![0].isExpand)
        group(activity, 0).binding.configGroupPin.performClick()
        idleUntil { groupNames(activity) == listOf("Alpha", "Beta") }
        assertNull(StorageUtil().getString("pinSubIdInStorage"))
        assertEquals(View.GONE, group(activity, 1).binding.configGroupPin.visibility)
    }

    @Test
    fun expandCollapseAndHideAllAreStored() {
        sub("subA", "Alpha", 1)
        sub("subB", "Beta", 2)
        server("g1", "subA", "One")
        server("g2", "subB", "Two")
        server("g3", "", "Loose")
        val activity = startMain()
        group(activity, 0).binding.configGroupExpandCollapse.performClick()
        idleUntil { group(activity, 0).binding.configGroupRvConfig.visibility == View.GONE }
        assertFalse(MmkvManager.decodeSubscription("subA")!!.isExpand)
        group(activity, 0).binding.configGroupName.performClick()
        idleUntil { group(activity, 0).binding.configGroupRvConfig.visibility == View.VISIBLE }
        assertTrue(MmkvManager.decodeSubscription("subA")!!.isExpand)
        activity.findViewById<View>(R.id.tv_hide_all).performClick()
        idleUntil { (0..2).all { group(activity, it).binding.configGroupRvConfig.visibility == View.GONE } }
        assertFalse(MmkvManager.decodeSubscription("subA")!!.isExpand || MmkvManager.decodeSubscription("subB")!!.isExpand)
        assertFalse(StorageUtil().prefs.getBoolean("storageExpandStatus", true))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.collapsed_panel).visibility)
    }

    @Test
    fun groupActionsOfferWhatTheGroupHasAndRunThem() {
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        http.createContext("/sub") {
            val body = "vless://0b4f2c1e-1a2b-4c3d-8e9f-001122334455@127.0.0.1:${openPort.localPort}?encryption=none#Fetched".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.write(body); it.close()
        }
        http.start()
        try {
            sub("subA", "Alpha", 1) { url = "http://127.0.0.1:${http.address.port}/sub"; hideSettings = true }
            sub("subB", "Empty", 2)
            server("g1", "subA", "One")
            server("g2", "", "Loose")
            // The device is online, so the update fetches.
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
            val activity = startMain()
            fun shown(view: View) = listOf(R.id.first_action, R.id.second_action, R.id.third_action, R.id.fourth_action, R.id.fifth_action)
                .map { view.findViewById<View>(it).visibility == View.VISIBLE }
            assertEquals(listOf(true, false, true, true, true), shown(actionsDialog(activity, 1)).also { activity.supportFragmentManager.fragments.forEach { (it as? ConfigGroupActionsDialog)?.dismiss() } })
            assertEquals(listOf(false, true, false, true, true), shown(actionsDialog(activity, 2)).also { activity.supportFragmentManager.fragments.forEach { (it as? ConfigGroupActionsDialog)?.dismiss() } })
            // The edit button of a server row is hidden when its subscription hides settings.
            assertEquals(View.GONE, row(activity, 0, 0).findViewById<View>(R.id.config_edit).visibility)
            assertEquals(View.VISIBLE, row(activity, 2, 0).findViewById<View>(R.id.config_edit).visibility)

            actionsDialog(activity, 0).findViewById<View>(R.id.second_action).performClick()
            idleUntil { ping(activity, 0, 0).endsWith(" ms") }
            actionsDialog(activity, 0).findViewById<View>(R.id.third_action).performClick()
            idleUntil { activity.supportFragmentManager.fragments.any { it is DialogSubscriptionEditFragment } }
            actionsDialog(activity, 0).findViewById<View>(R.id.first_action).performClick()
            idleUntil { names(activity, 0).contains("Fetched") }
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun toolbarSettingsOpensSettingsAndAddHidesAddConfigForALockedSubscriptionWithoutPremium() {
        sub("subA", "Alpha", 1) { isLocked = true }
        server("g1", "subA", "One")
        settings.encode("SELECTED_SERVER", "g1")
        val activity = startMain()
        activity.findViewById<View>(R.id.toolbar_main_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        fun addConfigShown(): Boolean {
            activity.findViewById<View>(R.id.toolbar_main_add).performClick()
            return ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.add_config).isVisible
        }
        assertFalse(addConfigShown())
        Utils.premium = true
        assertTrue(addConfigShown())
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertTrue(menu.performIdentifierAction(R.id.add_config, 0))
        idleUntil { activity.supportFragmentManager.fragments.any { it is DialogSubscriptionEditFragment } }
    }

    @Test
    fun autoConnectLastUsedStartsTheSelectedServerOfItsGroup() {
        sub("subA", "Alpha", 1)
        server("g1", "subA", "One")
        server("g2", "subA", "Two")
        settings.encode("SELECTED_SERVER", "g2")
        settings.encode("pref_connect_on_open_subscription", true)
        settings.encode("pref_connect_to_subscription", SubscriptionAutoConnectType.LAST_USED.ordinal)
        vpnConsentGiven()
        startMain()
        idleUntil { startedServices() == 1 }
        assertEquals("g2", settings.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun autoConnectLowestDelayRealPingsTheGroupAndStartsTheFastest() {
        sub("subA", "Alpha", 1)
        server("g1", "subA", "Slow")
        server("g2", "subA", "Fast")
        settings.encode("SELECTED_SERVER", "g1")
        settings.encode("pref_connect_on_open_subscription", true)
        settings.encode("pref_connect_to_subscription", SubscriptionAutoConnectType.LOWEST_DELAY.ordinal)
        vpnConsentGiven()
        val http = testUrl { if (it == 0) Thread.sleep(300) }
        try {
            val activity = startMain()
            idleUntil { settings.decodeString("SELECTED_SERVER") == "g2" }
            idleUntil { ping(activity, 0, 0).endsWith(" ms") && ping(activity, 0, 1).endsWith(" ms") && startedServices() == 1 }
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun pingOnOpenRealPingsEveryServer() {
        sub("subA", "Alpha", 1)
        server("g1", "subA", "One")
        server("g2", "", "Loose")
        settings.encode("pref_ping_on_open_subscription", true)
        val http = testUrl()
        try {
            val activity = startMain()
            idleUntil { ping(activity, 0, 0).endsWith(" ms") && ping(activity, 1, 0).endsWith(" ms") }
            assertEquals(0, startedServices())
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun serversSortByPingOrNameAsTheSettingSays() {
        sub("subA", "Alpha", 1)
        server("g1", "subA", "Bravo")
        server("g2", "subA", "Charlie")
        server("g3", "subA", "Alpha")
        server("g4", "subA", "Delta")
        // A failed ping (-1) and no ping sort last, after the real delays.
        mapOf("g1" to 30L, "g2" to -1L, "g3" to 50L).forEach { (guid, ms) -> MmkvManager.storage().encode(guid, com.google.gson.Gson().toJson(ServerAffiliationInfo(ms))) }
        settings.encode("pref_subscription_config_sort_type", "ping")
        val activity = startMain()
        assertEquals(listOf("Bravo", "Alpha", "Charlie", "Delta"), names(activity, 0))
        settings.encode("pref_subscription_config_sort_type", "alphabet")
        activity.mainViewModel.refresh()
        idleUntil { names(activity, 0) == listOf("Alpha", "Bravo", "Charlie", "Delta") }
        settings.encode("pref_subscription_config_sort_type", "unknown")
        activity.mainViewModel.refresh()
        idleUntil { names(activity, 0) == listOf("Bravo", "Charlie", "Alpha", "Delta") }
    }
}
