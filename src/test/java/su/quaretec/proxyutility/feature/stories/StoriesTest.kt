/*
 * Exercises the stories dialog that MainActivity shows over messages in FirebaseMessagingStore.
 * The choreographer is paused and the main looper is moved by hand, so story countdowns run only
 * as far as each test pushes the clock. settle advances 16 ms at a time until a condition holds,
 * because store and image work finish on other threads. Helpers find the dialog by its fragment
 * tag, reach the current page through the ViewPager2's inner RecyclerView, and send raw touch
 * events to the tap zones. The tests cover forced stories opened at start, optional ones with
 * taps, hold-to-pause and an image from a local HTTP host, and the Chinese text choice.
 */
package su.quaretec.proxyutility.feature.stories

import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tencent.mmkv.MMKV
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.firebase.FirebaseMessagingStore
import su.quaretec.proxyutility.firebase.entity.DataLocale
import su.quaretec.proxyutility.firebase.entity.DataLocaleItem
import su.quaretec.proxyutility.firebase.entity.RemoteMessageEntity
import su.quaretec.proxyutility.firebase.entity.RemoteMessageId
import su.quaretec.proxyutility.ui.MainActivity
import su.quaretec.proxyutility.ui.idleUntil
import su.quaretec.proxyutility.ui.launchMain
import su.quaretec.proxyutility.ui.loopbackHost

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesTest {
    /**
     * This is a shared singleton; setUp clears it, so each test begins with no messages.
     */
    private val store = FirebaseMessagingStore.getInstance()

    @Before
    fun setUp() {
        // Story progress runs only as the test moves the clock.
        ShadowChoreographer.setPaused(true)
        runBlocking { store.clearAllMessages() }
    }

    /**
     * The title is "Title <id>" and the body is HTML. expire defaults to Long.MAX_VALUE so the
     * message does not lapse, while expire = 1 gives one already past.
     */
    private fun message(id: String, force: Boolean = false, watched: Boolean = false, expire: Long = Long.MAX_VALUE, image: String? = null) =
        RemoteMessageEntity(
            RemoteMessageId(id), DataLocale(DataLocaleItem("Title $id", "<b>Body</b> $id")), expire, image,
            if (force) RemoteMessageEntity.PushType.FORCE else RemoteMessageEntity.PushType.OPTIONAL, watched,
        )

    /**
     * The cast is nullable, so this returns null once the dialog is dismissed, which the tests use
     * to see it closed.
     */
    private fun MainActivity.dialog() = supportFragmentManager.findFragmentByTag("StoriesDialogFragment") as DialogFragment?

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Moves the clock by frames until [condition] holds (store and image work run on other threads). */
    private fun settle(condition: () -> Boolean) = idleUntil { advance(16); condition() }

    /**
     * Reads the store's current list once and fails unless exactly one message has this id.
     */
    private fun watched(id: String) = runBlocking { store.messagesFlow.first() }.single { it.id.value == id }.isWatched

    /**
     * ViewPager2 keeps its pages in a RecyclerView at child 0. The holder for the current item may
     * not be bound yet, hence the settle before reading it.
     */
    private fun View.page(): View {
        val pager = findViewById<ViewPager2>(R.id.story_pager)
        val list = pager.getChildAt(0) as RecyclerView
        settle { list.findViewHolderForAdapterPosition(pager.currentItem) != null }
        return list.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    private fun View.title() = (findViewById<TextSwitcher>(R.id.tv_story_title).currentView as TextView).text.toString()

    /**
     * Touches at (x, 5) with downTime and eventTime 0 and no meta state.
     */
    private fun View.touch(action: Int, x: Float) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))

    /**
     * Down and up at the same spot with no clock move between them make a short press rather than
     * a hold.
     */
    private fun View.tap() {
        touch(MotionEvent.ACTION_DOWN, 5f)
        touch(MotionEvent.ACTION_UP, 5f)
        // A click from a touch is posted to the main looper.
        advance(16)
    }

    @Test
    fun forcedStoriesOpenOnStartAndCloseOnlyAfterTheCountdown() {
        runBlocking {
            store.addMessage(message("f1", force = true))
            store.addMessage(message("old", expire = 1))
        }
        // No show call is made here; the forced message alone is expected to open the dialog once
        // MainActivity starts.
        val activity = launchMain().get()
        settle { activity.dialog() != null }
        val root = activity.dialog()!!.requireView()
        // The expired message was dropped before the forced ones were shown.
        settle { runBlocking { store.messagesFlow.first() }.map { it.id.value } == listOf("f1") }
        // The close button is taken as the dialog root's last child.
        val close = (root as ViewGroup).getChildAt(root.childCount - 1) as AppCompatButton
        val pager = root.findViewById<ViewPager2>(R.id.story_pager)
        advance(100)
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.story_progress_view).visibility)
        assertEquals("Close in 5 s", close.text.toString())
        assertFalse(close.isEnabled)
        assertEquals("Title f1", root.page().title())
        // No tap navigation in forced mode.
        root.findViewById<View>(R.id.touch_zone_forward).tap()
        assertEquals(0, pager.currentItem)
        // The shown story is marked watched through the store off the main thread, so the test
        // waits for it.
        settle { watched("f1") }
        // Back does not close it while the countdown runs.
        activity.dialog()!!.requireDialog().onBackPressed()
        advance(100)
        assertNotNull(activity.dialog())

        // 5000 ms more moves the clock past the five-second countdown shown earlier, after which
        // Close is enabled.
        advance(5000)
        assertEquals("Close", close.text.toString())
        assertTrue(close.isEnabled)
        // The last story ran out, but a forced open stays until closed.
        assertNotNull(activity.dialog())
        close.performClick()
        advance(100)
        assertEquals(null, activity.dialog())
        // The pages lived in the dialog's own fragment manager and went with it.
        assertTrue(activity.supportFragmentManager.fragments.none { it is StoryPageFragment })
    }

    @Test
    fun storiesStartAtTheFirstUnwatchedPageFollowTapsAndPauseWhileHeld() {
        // The story's image is fetched over HTTP from a host on this machine.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // loopbackHost gives an HttpServer-style host; /story.png answers 200 with the 4x4 PNG
        // bytes made above.
        val host = loopbackHost(null).apply { createContext("/story.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } } }
        // Story a is already watched, so the dialog should open on b at index 1. Only b carries
        // the image URL, built from the host's bound port.
        val stories = listOf(message("a", watched = true), message("b", image = "http://127.0.0.1:${host.address.port}/story.png"), message("c"))
        runBlocking { stories.forEach { store.addMessage(it) } }
        val activity = launchMain().get()
        // This is shown directly, unlike the start-up opening in the forced test, with false as
        // the last argument.
        StoriesDialogFragment.show(activity.supportFragmentManager, stories, false)
        advance(100)
        val root = activity.dialog()!!.requireView()
        val pager = root.findViewById<ViewPager2>(R.id.story_pager)
        assertEquals(1, pager.currentItem)
        val page = root.page()
        assertEquals("Title b", page.title())
        assertEquals("Body b", (page.findViewById<TextSwitcher>(R.id.tv_story_body).currentView as TextView).text.toString())
        settle { page.findViewById<ImageView>(R.id.story_image).drawable != null }
        settle { watched("b") }

        // Back from index 1 goes to 0, and the forward tap after it returns to 1.
        root.findViewById<View>(R.id.touch_zone_back).tap()
        assertEquals(0, pager.currentItem)
        root.findViewById<View>(R.id.touch_zone_forward).tap()
        assertEquals(1, pager.currentItem)
        // One tap goes back one story.
        root.findViewById<View>(R.id.touch_zone_forward).tap()
        root.findViewById<View>(R.id.touch_zone_back).tap()
        assertEquals(1, pager.currentItem)

        // Held down, the story does not run out; released, it goes on to the next one.
        val back = root.findViewById<View>(R.id.touch_zone_back)
        // ACTION_DOWN with no up holds the zone; 6000 ms is longer than the 5100 ms that later
        // moves the page on, yet it stays at 1.
        back.touch(MotionEvent.ACTION_DOWN, 5f)
        advance(6000)
        assertEquals(1, pager.currentItem)
        // CANCEL ends the hold without an up, so no tap fires; the next 5100 ms lets story b run
        // out and the pager move to c.
        back.touch(MotionEvent.ACTION_CANCEL, 5f)
        advance(5100)
        assertEquals(2, pager.currentItem)

        // The last page was marked watched too (its store write runs on the main thread).
        settle { watched("c") }
        // Once the last story runs out, this non-forced dialog is expected to close by itself,
        // unlike the forced one.
        advance(5100)
        settle { activity.dialog() == null }
        // stop(0) shuts the host down without waiting for open exchanges.
        host.stop(0)
    }

    @Test
    fun chineseAppLanguageShowsTheChineseText() {
        // The language is written to the default MMKV instance, where currentItem is expected to
        // read it; the cn item must then win over the default one.
        MMKV.defaultMMKV().encode("pref_language", "zh")
        assertEquals("中文", DataLocale(DataLocaleItem("Default", ""), cn = DataLocaleItem("中文", "")).currentItem.title)
    }
}
