package su.quaretec.proxyutility.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.util.HappContextWrapper
import su.quaretec.proxyutility.util.Utils

/**
 * Base of every screen: window-bar insets for the root view, the toolbar's up arrow and the first
 * focus on a TV.
 */
open class BaseActivity : AppCompatActivity() {
    enum class TypeBar { STATUS, NAVIGATION }

    var topInset = 0
        private set
    var bottomInset = 0
        private set
    val statusBarHeight: Int get() = getBarHeight(TypeBar.STATUS)
    val navigationBarHeight: Int get() = getBarHeight(TypeBar.NAVIGATION)

    /** Every screen shows in the language picked in settings. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(HappContextWrapper.wrap(newBase, Utils.getAppLocale()))
    }

    /** The screen's own toolbar; when given, its up arrow closes the screen. */
    open fun getToolbar(): Toolbar? = null

    /** Moves the focus to the screen's first row; called once on a TV. */
    open fun requestDefaultFocus(): Boolean = false

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getToolbar()?.let {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        }
        if (isTv()) requestDefaultFocus()
    }

    /** Pads the root view by the system bars, so content stays clear of them. */
    fun setBarsParams(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            topInset = bars.top
            bottomInset = bars.bottom
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
    }

    fun getBarHeight(type: TypeBar): Int {
        val name = if (type == TypeBar.STATUS) "status_bar_height" else "navigation_bar_height"
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
