package su.quaretec.proxyutility.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.feature.main.ui.ConfigGroupActionsDialog

/** Runs the main looper until [condition] holds (work on other threads posts back to it). */
fun idleUntil(tries: Int = 200, condition: () -> Boolean) {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * Starts MainActivity as Android does, from the launcher or with [intent] (a VIEW intent), on a host
 * with Internet, and lets its first loads settle.
 */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
    networkOnline()
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    return controller
}

/** The texts a view shows; a list is laid out at phone size first. */
fun texts(view: View): List<String> {
    if (view is RecyclerView) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }
    return when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** The texts of the main list. */
fun listedTexts(activity: MainActivity): List<String> = texts(activity.findViewById<RecyclerView>(R.id.rv_config_groups))

/** Robolectric's default network has no capabilities: gives it internet, as a device online has. */
fun networkOnline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** The one fragment of type [T] the activity shows, or null. */
inline fun <reified T : Fragment> BaseActivity.shown(): T? = supportFragmentManager.fragments.filterIsInstance<T>().singleOrNull()

/** Clicks [itemId] in the main screen's add menu. */
fun MainActivity.addMenu(itemId: Int) {
    findViewById<View>(R.id.toolbar_main_add).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
}

/** Opens the "more" actions of the list's first group and clicks [actionId]. */
fun MainActivity.groupAction(actionId: Int) {
    val list = findViewById<RecyclerView>(R.id.rv_config_groups)
    texts(list)
    list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.config_group_more).performClick()
    idleUntil { shown<ConfigGroupActionsDialog>() != null }
    shown<ConfigGroupActionsDialog>()!!.requireView().findViewById<View>(actionId).performClick()
}

/** An HTTP host on 127.0.0.1 answering [body] on every path, 404 when it is null. */
fun loopbackHost(body: String?): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
        val bytes = body?.toByteArray()
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { out -> bytes?.let { out.write(it) } }
    }
    start()
}
