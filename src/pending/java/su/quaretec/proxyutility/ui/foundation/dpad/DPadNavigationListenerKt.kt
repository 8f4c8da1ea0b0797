@file:JvmName("DPadNavigationListenerKt")

package su.quaretec.proxyutility.ui.foundation.dpad

import android.view.View
import unnamed.NavigationKeyListener

/**
 * A View holds one key listener, so this replaces any listener already set.
 */
fun View.setNavigationListener(listener: DPadNavigationListener) {
    setOnKeyListener(NavigationKeyListener(listener))
}
