package su.quaretec.proxyutility.ui

import android.content.ClipboardManager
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
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowVpnService
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.enums.EConfigType
import su.quaretec.proxyutility.dto.enums.EPingType
import su.quaretec.proxyutility.dto.enums.SubscriptionAutoConnectType
import su.quaretec.proxyutility.extension.configTypeName
import su.quaretec.proxyutility.feature.main.ui.ConfigGroupActionsDialog
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.feature.subscription_edit.DialogSubscriptionEditFragment
import su.quaretec.proxyutility.service.XRayVpnService
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.StorageUtil
import su.quaretec.proxyutility.util.Utils

/** The main list's actions, tapped as a user does; pings go to ports and a test URL on 127.0.0.1. */
// A window as large as texts() lays the list out, so the window's own layout passes keep the rows' width.
@Config(qualifiers = "w1080dp-h4000dp")
@RunWith(RobolectricTestRunner::class)
class MainListActionsTest {
    private val settings get() = MmkvManager.settingsStorage
    /**
     * Kept listening for the whole test so connections to its port succeed; it is closed in
     * close().
     */
    private val openPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Binds a free port and closes it straight away through use, keeping only the number, so
     * nothing listens there.
     */
    private val closedPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }

    @After
    fun close() {
        openPort.close()
        // Reset because one test turns premium on and the value would otherwise reach later tests.
        Utils.premium = false
    }

    /**
     * Incremented per sub() call, so the first subscription gets createdAt 1, the next 2, and so
     * on; unpinned groups are expected in that order.
     */
    private var created = 0L

    /** A subscription [id], named so, with servers each named and keyed by its name, on the listening port. */
    private fun sub(id: String, vararg servers: String, setup: SubscriptionItem.() -> Unit = {}) {
        // setup runs on the item before it is saved, so meta parameters, lock or hidden settings
        // are stored with it.
        MmkvManager.saveSubscription(SubscriptionItem(name = id, url = "http://127.0.0.1/$id", createdAt = ++created).apply(setup), id)
        servers.forEach { server(it, id) }
    }

    /**
     * The server's name is the link's fragment and also its storage key; an empty subId gives a
     * server of no subscription, which the tests find in a group of its own.
     */
    private fun server(name: String, subId: String, port: Int = openPort.localPort) =
        MmkvManager.encodeServerConfig(name, HappConfigManager.parseLink("vless://0b4f2c1e-1a2b-4c3d-8e9f-001122334455@127.0.0.1:$port?encryption=none#$name")!!.also { it.subscriptionId = subId })

    /**
     * Calling texts() first lays the outer list out, so a view holder exists at position g to be
     * cast.
     */
    private fun group(a: MainActivity, g: Int) = a.findViewById<RecyclerView>(R.id.rv_config_groups).also { texts(it) }
        .findViewHolderForAdapterPosition(g) as ConfigGroupRecyclerAdapter.MainViewHolder
    /**
     * The count comes from the view model's configGroups, not from the adapter, so every group the
     * model holds is read.
     */
    private fun groupNames(a: MainActivity) = (0 until a.mainViewModel.configGroups.value!!.size).map { group(a, it).binding.configGroupName.text.toString() }
    private fun rows(a: MainActivity, g: Int): RecyclerView = group(a, g).binding.configGroupRvConfig
    private fun row(a: MainActivity, g: Int, pos: Int): View = rows(a, g).findViewHolderForAdapterPosition(pos)!!.itemView
    /**
     * The names of group g's rows in adapter order, which the sort and delete tests compare.
     */
    private fun names(a: MainActivity, g: Int) = (0 until rows(a, g).adapter!!.itemCount).map { row(a, g, it).findViewById<TextView>(R.id.config_name).text.toString() }
    /**
     * The ping text of one row, which reads " ms" after a delay was measured and "Failed"
     * otherwise.
     */
    private fun ping(a: MainActivity, g: Int, pos: Int) = row(a, g, pos).findViewById<TextView>(R.id.config_affiliation_info).text.toString()

    /** One touch on a server list; raw coordinates are global ones, as a finger's are. */
    private fun touch(list: RecyclerView, action: Int, x: Float, y: Float, down: Long) {
        // at receives the list's offset in the window, which global coordinates add to the local
        // position.
        val at = Point().also { list.getGlobalVisibleRect(Rect(), it) }
        // Raw coordinates are made global by adding at. For example, with at = (0, 200) and a
        // local y of 50, the raw y is 250.
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at.x, y + at.y, 0)
        // offsetLocation shifts only the local coordinates back, so getX/getY are list-relative
        // while getRawX/getRawY stay global.
        event.offsetLocation(-at.x.toFloat(), -at.y.toFloat())
        list.dispatchTouchEvent(event)
    }

    /** Swipes server row [pos] of group [g] with a finger, drawing frames as a device does, until its buttons open. */
    private fun swipe(a: MainActivity, g: Int, pos: Int, left: Boolean): List<Rect> {
        val list = rows(a, g)
        // The buttons list is compared by identity below, because the helper replaces it when a
        // row's buttons open.
        val helper = group(a, g).swipeHelper!!
        val before = helper.underlayButtons
        val item = list.findViewHolderForAdapterPosition(pos)!!.itemView
        // Touches at the row's vertical centre, so every move stays on that row.
        val y = (item.top + item.bottom) / 2f
        // A left swipe starts at 90% of the width and moves by -10% per step, so eight moves end
        // at 10%. With a width of 1080 it runs from 972 in steps of -108 to 108; a right swipe
        // mirrors this.
        val from = list.width * if (left) 0.9f else 0.1f
        val step = list.width * if (left) -0.1f else 0.1f
        val down = SystemClock.uptimeMillis()
        touch(list, MotionEvent.ACTION_DOWN, from, y, down)
        for (i in 1..8) {
            touch(list, MotionEvent.ACTION_MOVE, from + step * i, y, down)
            // One 16 ms frame per move; the draw that follows lets the swipe helper paint the
            // moving row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            list.draw(Canvas())
        }
        // The finger rests before it lifts, so the swipe completes by its distance, not by a fling.
        repeat(3) {
            // Each rest also repeats a move to the same point, so the helper sees the finger still
            // down at the full distance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            touch(list, MotionEvent.ACTION_MOVE, from + step * 8, y, down)
        }
        touch(list, MotionEvent.ACTION_UP, from + step * 8, y, down)
        // Runs queued tasks one at a time for up to 500 rounds, drawing between them, until the
        // helper holds a new buttons list.
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            if (helper.underlayButtons !== before) break
            list.draw(Canvas())
        }
        // Bounds are read after the draw that opened the buttons, which is what the non-null
        // assertion relies on.
        return helper.underlayButtons.map { it.bounds!! }
    }

    /** Taps a drawn swipe button of group [g]; gives the buttons open after the redraw. */
    private fun tap(a: MainActivity, g: Int, button: Rect): List<Rect> {
        val list = rows(a, g)
        val down = SystemClock.uptimeMillis()
        // A down and up at the same centre point, with the same down time, reads as a tap on that
        // button.
        touch(list, MotionEvent.ACTION_DOWN, button.exactCenterX(), button.exactCenterY(), down)
        touch(list, MotionEvent.ACTION_UP, button.exactCenterX(), button.exactCenterY(), down)
        // One frame and a draw let the helper repaint, so a tap that opens further buttons, as
        // share does, returns their bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        list.draw(Canvas())
        return group(a, g).swipeHelper!!.underlayButtons.map { it.bounds!! }
    }

    /** The actions group [g]'s "more" dialog shows (update, ping, edit, select, delete); closes it again. */
    private fun offered(a: MainActivity, g: Int): List<Boolean> {
        // Open and read in the order first to fifth action; each entry is whether that action's
        // view is shown.
        group(a, g).binding.configGroupMore.performClick()
        idleUntil { a.shown<ConfigGroupActionsDialog>() != null }
        val dialog = a.shown<ConfigGroupActionsDialog>()!!
        // The dialog is dismissed before returning, so the next call finds only its own dialog.
        return listOf(R.id.first_action, R.id.second_action, R.id.third_action, R.id.fourth_action, R.id.fifth_action)
            .map { dialog.requireView().findViewById<View>(it).isShown }.also { dialog.dismiss() }
    }

    /** A delay-test URL on 127.0.0.1 for real pings; the first request waits [firstWaitMs]. */
    private fun testUrl(firstWaitMs: Long = 0): HttpServer {
        // getAndSet(0) makes only the first request wait; later ones answer 204 at once. With
        // firstWaitMs = 300, the server whose ping arrives first measures about 300 ms slower.
        val wait = AtomicLong(firstWaitMs)
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { Thread.sleep(wait.getAndSet(0)); it.sendResponseHeaders(204, -1); it.close() }
            start()
            // Storing the URL here points every real ping at this host until the preference is
            // changed.
            settings.encode("pref_delay_test_url", "http://127.0.0.1:${address.port}/")
        }
    }

    /** The starts of the VPN service since the app began. */
    private fun vpnStarts() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .count { it.component?.className == XRayVpnService::class.java.name }

    /**
     * Opens the app with auto-connect of [type] on; VPN consent was given before. Frames are held: the
     * power circle turns until the service reports it runs, which no service here does.
     */
    private fun autoConnectOnOpen(type: SubscriptionAutoConnectType) {
        // Frames are held so the power circle's endless turning does not keep the looper busy
        // while the tests wait.
        ShadowChoreographer.setPaused(true)
        settings.encode("pref_connect_on_open_subscription", true)
        settings.encode("pref_connect_to_subscription", type.ordinal)
        // A null prepare result makes the VPN consent check pass, as if the user had already
        // agreed.
        ShadowVpnService.setPrepareResult(null)
        launchMain().get()
    }

    @Test
    fun tapOnAServerSelectsItAndStoresTheMark() {
        sub("A", "One", "Two")
        // One starts selected; tapping the second row must move both the shown mark and
        // SELECTED_SERVER.
        settings.encode("SELECTED_SERVER", "One")
        val a = launchMain().get()
        row(a, 0, 1).findViewById<View>(R.id.cl_config).performClick()
        idleUntil { row(a, 0, 1).findViewById<View>(R.id.config_activated).isShown }
        assertFalse(row(a, 0, 0).findViewById<View>(R.id.config_activated).isShown)
        assertEquals("Two", settings.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun swipePingShowsTheDelayOfAListeningPortAndFailsOnAClosedOne() {
        sub("A", "Open")
        sub("B")
        // B's only server sits at closedPort, so its ping must fail while A's succeeds.
        server("Closed", "B", closedPort)
        val a = launchMain().get()
        // Index 0 of a left swipe's buttons is the ping action.
        tap(a, 0, swipe(a, 0, 0, left = true)[0])
        idleUntil { ping(a, 0, 0).endsWith(" ms") }
        tap(a, 1, swipe(a, 1, 0, left = true)[0])
        idleUntil { ping(a, 1, 0) == "Failed" }
        // A failed ping is also stored as -1 on the server.
        assertEquals(-1L, MmkvManager.load("Closed")!!.ping)
    }

    @Test
    fun groupPingUsesTheSubscriptionsPingTypeAndARealPingFailsWithoutTheTestUrl() {
        // A uses ICMP pings and B real pings; each group button follows its own subscription's
        // type.
        sub("A") { metaParams = MetaParams(pingType = EPingType.ICMP) }
        server("Icmp", "A", closedPort)
        sub("B", "Real") { metaParams = MetaParams(pingType = EPingType.REAL) }
        val http = testUrl()
        val a = launchMain().get()
        group(a, 0).binding.configGroupPing.performClick()
        group(a, 1).binding.configGroupPing.performClick()
        // ICMP answers from the host whatever the port; the real ping reaches the test URL.
        idleUntil { ping(a, 0, 0).endsWith(" ms") && ping(a, 1, 0).endsWith(" ms") }
        // With the test host gone, a second real ping of B fails.
        http.stop(0)
        group(a, 1).binding.configGroupPing.performClick()
        idleUntil { ping(a, 1, 0) == "Failed" }
    }

    @Test
    fun pingOnOpenRealPingsEveryGroup() {
        sub("A", "One")
        // An empty subscription id puts Loose in a group of its own, at position 1, so
        // ping-on-open must reach a group with no subscription too.
        server("Loose", "")
        settings.encode("pref_ping_on_open_subscription", true)
        val http = testUrl()
        val a = launchMain().get()
        idleUntil { ping(a, 0, 0).endsWith(" ms") && ping(a, 1, 0).endsWith(" ms") }
        // Pinging on open must not start the VPN service.
        assertEquals(0, vpnStarts())
        http.stop(0)
    }

    @Test
    fun serversSortByPingWithFailuresLastOrByName() {
        sub("A", "Bravo", "Charlie", "Alpha", "Delta")
        // Raw {"ping":ms} records are written under each name, and Delta gets none. Ping order is
        // then Bravo 30, Alpha 50, Charlie (-1 as failed) and Delta with no ping last.
        mapOf("Bravo" to 30L, "Charlie" to -1L, "Alpha" to 50L).forEach { (guid, ms) -> MmkvManager.storage().encode(guid, """{"ping":$ms}""") }
        settings.encode("pref_subscription_config_sort_type", "ping")
        val a = launchMain().get()
        assertEquals(listOf("Bravo", "Alpha", "Charlie", "Delta"), names(a, 0))
        settings.encode("pref_subscription_config_sort_type", "alphabet")
        // The sort preference is read on refresh, so the new order shows without relaunching.
        a.mainViewModel.refresh()
        idleUntil { names(a, 0) == listOf("Alpha", "Bravo", "Charlie", "Delta") }
    }

    @Test
    fun swipeDeleteRemovesTheServerAndMovesTheSelectionWithinItsGroup() {
        sub("A", "One", "Two")
        settings.encode("SELECTED_SERVER", "One")
        val a = launchMain().get()
        // A right swipe offers a single button, delete; removing the selected One moves the
        // selection to Two of the same group.
        tap(a, 0, swipe(a, 0, 0, left = false).single())
        idleUntil { names(a, 0) == listOf("Two") }
        assertNull(MmkvManager.decodeServerConfig("One"))
        assertEquals("Two", settings.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun aPingUpdatesTheServerRowInPlace() {
        sub("A", "One")
        val a = launchMain().get()
        // The same view instance after the ping shows the row was rebound in place, not replaced.
        val before = row(a, 0, 0)
        group(a, 0).binding.configGroupPing.performClick()
        idleUntil { ping(a, 0, 0).endsWith(" ms") }
        assertSame(before, row(a, 0, 0))
    }

    @Test
    fun aCustomConfigWithoutOutboundsIsListedByItsType() {
        val a = launchMain().get()
        // A custom config whose outbounds are empty is described by its type name.
        a.mainViewModel.appendCustomConfig("""{"outbounds":[]}""")
        a.mainViewModel.reloadServerList()
        idleUntil { a.findViewById<RecyclerView>(R.id.rv_config_groups).adapter!!.itemCount == 1 && rows(a, 0).adapter!!.itemCount == 1 }
        assertEquals(EConfigType.CUSTOM.configTypeName(a), row(a, 0, 0).findViewById<TextView>(R.id.config_description).text.toString())
    }

    @Test
    fun aSecondRowOpensItsButtonsAfterTheFirstDid() {
        sub("A", "One", "Two")
        val a = launchMain().get()
        // Row 0's buttons are opened first; then row 1's right swipe must still open its own
        // delete button, which removes Two.
        swipe(a, 0, 0, left = true)
        tap(a, 0, swipe(a, 0, 1, left = false).single())
        idleUntil { names(a, 0) == listOf("One") }
    }

    @Test
    fun updatesThatMeetBeforeALayoutAreAllShown() {
        sub("A", "One")
        val a = launchMain().get()
        val list = a.findViewById<RecyclerView>(R.id.rv_config_groups).also { texts(it) }
        var changes = 0
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { changes++ }
        })
        // Layout is held, so the pin change and the reload both reach the adapter before any
        // layout.
        list.suppressLayout(true)
        a.mainViewModel.pinSubscription("A")
        // Each step is counted by its onItemRangeChanged call, so the second is checked separately
        // from the first.
        idleUntil { changes == 1 }
        server("Two", "A")
        a.mainViewModel.reloadServerList()
        idleUntil { changes == 2 }
        list.suppressLayout(false)
        // After layout resumes, the pin from the first change and the second server from the
        // second must both show.
        assertTrue(group(a, 0).binding.configGroupPin.isShown)
        idleUntil { names(a, 0) == listOf("One", "Two") }
    }

    @Test
    fun webPageIconIsHiddenWithoutAWebPage() {
        // Only supportUrl is set, so the link icon shows and the web page icon stays hidden.
        sub("A", "One") { metaParams = MetaParams(supportUrl = "https://127.0.0.1/support") }
        val a = launchMain().get()
        assertTrue(group(a, 0).binding.iconLink.isShown)
        assertFalse(group(a, 0).binding.iconWebPage.isShown)
    }

    @Test
    fun swipeShareCopiesTheLinkShowsItsQrAndExportsJsonAndIsWithheldForACustomConfig() {
        // One server per group: each group's list has its own swipe helper.
        sub("A", "S0")
        sub("B", "S1")
        sub("C", "S2")
        val a = launchMain().get()
        val clip = { RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString() }
        val shares = { a.supportFragmentManager.fragments.filterIsInstance<DialogSubscriptionShare>() }
        // A left swipe gives two buttons, and index 1 is share; tapping it returns the share
        // choices. Choice 0 copies the link, 1 shows a QR code and 2 copies JSON with outbounds.
        // Each choice adds one DialogSubscriptionShare.
        val share = swipe(a, 0, 0, left = true).also { assertEquals(2, it.size) }[1]
        tap(a, 0, tap(a, 0, share)[0])
        idleUntil { shares().size == 1 }
        assertEquals(HappConfigManager.getLink("S0"), clip())
        tap(a, 1, tap(a, 1, swipe(a, 1, 0, left = true)[1])[1])
        idleUntil { shares().size == 2 }
        assertTrue(shares().last().requireDialog().findViewById<View>(R.id.dialog_share_qr_main).isShown)
        tap(a, 2, tap(a, 2, swipe(a, 2, 0, left = true)[1])[2])
        idleUntil { shares().size == 3 }
        assertTrue(clip()!!.contains("\"outbounds\""))

        a.mainViewModel.appendCustomConfig("""{"outbounds":[{"protocol":"freedom"}]}""")
        a.mainViewModel.reloadServerList()
        // The new group's server list is built in the background after the group itself is shown.
        idleUntil { a.findViewById<RecyclerView>(R.id.rv_config_groups).adapter!!.itemCount == 4 && rows(a, 3).adapter!!.itemCount == 1 }
        // For the custom config group a left swipe gives only one button, without share.
        assertEquals(1, swipe(a, 3, 0, left = true).size)
    }

    @Test
    fun pinnedGroupComesFirstAndATapOnItsPinUnpinsIt() {
        sub("A", "One")
        sub("B", "Two")
        // B is pinned through the StorageUtil key before launch, so it is listed first although it
        // was created second.
        StorageUtil().putString("pinSubIdInStorage", "B")
        val a = launchMain().get()
        assertEquals(listOf("B", "A"), groupNames(a))
        assertTrue(group(a, 0).binding.configGroupPin.isShown)
        group(a, 0).binding.configGroupPin.performClick()
        idleUntil { groupNames(a) == listOf("A", "B") }
        // Tapping the pin both reorders the groups and removes the stored key.
        assertNull(StorageUtil().getString("pinSubIdInStorage"))
        assertFalse(group(a, 1).binding.configGroupPin.isShown)
    }

    @Test
    fun expandCollapseAndHideAllAreStored() {
        sub("A", "One")
        sub("B", "Two")
        val a = launchMain().get()
        // Collapsing and expanding are each stored on the subscription's isExpand; hide-all
        // collapses every group and also stores storageExpandStatus as false.
        group(a, 0).binding.configGroupExpandCollapse.performClick()
        idleUntil { !group(a, 0).binding.configGroupRvConfig.isShown }
        assertFalse(MmkvManager.decodeSubscription("A")!!.isExpand)
        group(a, 0).binding.configGroupName.performClick()
        idleUntil { group(a, 0).binding.configGroupRvConfig.isShown }
        assertTrue(MmkvManager.decodeSubscription("A")!!.isExpand)
        a.findViewById<View>(R.id.tv_hide_all).performClick()
        idleUntil { (0..1).none { group(a, it).binding.configGroupRvConfig.isShown } }
        assertFalse(MmkvManager.decodeSubscription("A")!!.isExpand || MmkvManager.decodeSubscription("B")!!.isExpand)
        assertFalse(StorageUtil().prefs.getBoolean("storageExpandStatus", true))
    }

    @Test
    fun groupActionsOfferWhatTheGroupHasAndRunThem() {
        // A hides settings, Empty has no servers and Loose has no subscription, so the groups'
        // offered actions differ.
        sub("A", "One") { hideSettings = true }
        sub("Empty")
        server("Loose", "")
        settings.encode("SELECTED_SERVER", "Loose")
        val a = launchMain().get()
        // Empty, at position 1, offers update, edit, select and delete but no ping; the group of
        // Loose offers ping, select and delete only.
        assertEquals(listOf(true, false, true, true, true), offered(a, 1))
        assertEquals(listOf(false, true, false, true, true), offered(a, 2))
        // A server's edit button is hidden when its subscription hides settings.
        assertFalse(row(a, 0, 0).findViewById<View>(R.id.config_edit).isShown)
        assertTrue(row(a, 2, 0).findViewById<View>(R.id.config_edit).isShown)

        // fourth_action on the first group, A, selects its server One in place of Loose.
        a.groupAction(R.id.fourth_action)
        idleUntil { settings.decodeString("SELECTED_SERVER") == "One" }
        a.groupAction(R.id.third_action)
        idleUntil { a.shown<DialogSubscriptionEditFragment>() != null }
        a.groupAction(R.id.first_action)
        idleUntil { a.shown<DialogSubscriptionUpdateProgress>() != null }
        StorageUtil().putString("pinSubIdInStorage", "A")
        // Deleting the pinned A also removes its servers and the pin key, leaving Empty first.
        a.groupAction(R.id.fifth_action)
        idleUntil { MmkvManager.decodeSubscription("A") == null && groupNames(a).first() == "Empty" }
        assertTrue(MmkvManager.getServersByGroup("A").isEmpty())
        assertNull(StorageUtil().getString("pinSubIdInStorage"))
    }

    @Test
    fun toolbarSettingsOpensSettingsAndAddConfigIsHiddenForALockedSubscriptionWithoutPremium() {
        // A locked subscription holds the selected server, so add_config stays hidden until
        // premium is turned on.
        sub("A", "One") { isLocked = true }
        settings.encode("SELECTED_SERVER", "One")
        val a = launchMain().get()
        a.findViewById<View>(R.id.toolbar_main_settings).performClick()
        // The settings button starts SettingsActivity, read from the shadow's queue of started
        // activities.
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val addConfigShown = {
            a.findViewById<View>(R.id.toolbar_main_add).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.add_config).isVisible
        }
        assertFalse(addConfigShown())
        Utils.premium = true
        assertTrue(addConfigShown())
        a.addMenu(R.id.add_config)
        idleUntil { a.shown<DialogSubscriptionEditFragment>() != null }
    }

    @Test
    fun autoConnectLastUsedStartsTheSelectedServerOfItsGroup() {
        // LAST_USED starts the VPN once and keeps the selected Two.
        sub("A", "One", "Two")
        settings.encode("SELECTED_SERVER", "Two")
        autoConnectOnOpen(SubscriptionAutoConnectType.LAST_USED)
        idleUntil { vpnStarts() == 1 }
        assertEquals("Two", settings.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun autoConnectLowestDelayRealPingsTheGroupAndStartsTheFastest() {
        sub("A", "Slow", "Fast")
        settings.encode("SELECTED_SERVER", "Slow")
        // The first real ping waits 300 ms; LOWEST_DELAY must then select Fast and start the VPN
        // once.
        val http = testUrl(firstWaitMs = 300)
        autoConnectOnOpen(SubscriptionAutoConnectType.LOWEST_DELAY)
        idleUntil { settings.decodeString("SELECTED_SERVER") == "Fast" && vpnStarts() == 1 }
        // Stopping the host ends its listener, so no test URL outlives the test.
        http.stop(0)
    }
}
