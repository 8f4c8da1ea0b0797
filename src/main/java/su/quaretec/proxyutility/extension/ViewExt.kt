package su.quaretec.proxyutility.extension

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/** Leaves no row of the block focused (rows may have just become focusable). */
fun resetView(view: View) = view.clearFocus()

/** Enables or disables a block and every view in it. */
fun View.setViewEnabled(enabled: Boolean) {
    isEnabled = enabled
    (this as? ViewGroup)?.children?.forEach { it.setViewEnabled(enabled) }
}
