package su.quaretec.proxyutility.util

import android.content.res.Resources
import android.view.View
import su.quaretec.proxyutility.R

/** Marks a settings row whose stored value is not one of its choices, in the screen's overlay. */
object UIUtil {
    fun highlightView(view: View, root: View, resources: Resources) {
        clearHighlight(root)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val rootAt = IntArray(2).also { root.getLocationInWindow(it) }
        val left = at[0] - rootAt[0]
        val top = at[1] - rootAt[1]
        val highlight = resources.getDrawable(R.drawable.bg_settings_highlight, null)
        highlight.setBounds(left, top, left + view.width, top + view.height)
        root.overlay.add(highlight)
    }

    fun clearHighlight(root: View) = root.overlay.clear()
}
