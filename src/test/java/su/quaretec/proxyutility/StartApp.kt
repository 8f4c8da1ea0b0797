package su.quaretec.proxyutility

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import su.quaretec.proxyutility.ui.networkOnline

/**
 * The start command (README, start.sh): runs the app as Android does. Robolectric creates
 * HappApplication from the manifest, then the launcher activity, or the activity named by
 * -Dstart.activity, or the one that takes a VIEW intent for -Dstart.uri; lets it settle; saves a
 * PNG of the window to -Dstart.png (default target/start.png) and prints the visible texts.
 * -Dstart.uri may hold several URIs, separated by spaces: each further one reaches the running
 * activity as a new intent, as a link opened while the app is in front does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        networkOnline()
        val uris = System.getProperty("start.uri").orEmpty().split(' ').filter { it.isNotBlank() }
        val uri = uris.firstOrNull()
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
        val intent = when {
            uri != null -> Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.packageName)
            name != null -> Intent().setClassName(app, name)
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
        }
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
            ?: error("no activity takes $intent")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(type, intent.setComponent(component)).setup()
        // Work on the IO and default dispatchers runs on real threads; the main looper takes what
        // they post.
        val settle = {
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
        }
        settle()
        for (next in uris.drop(1)) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(next)).setPackage(app.packageName))
            settle()
        }
        val activity = controller.get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/start.png")
        png.absoluteFile.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${component.className}: window saved to ${png.path}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
