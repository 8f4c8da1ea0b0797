package su.quaretec.proxyutility.ui

import android.graphics.Bitmap
import su.quaretec.proxyutility.interfaces.ServerActionsListener

/**
 * The main list's server actions, and the share results it hands to the screen.
 */
interface AdapterActionsListener : ServerActionsListener {
    val activity: MainActivity

    fun onShareResult(state: DialogSubscriptionShare.State, bitmap: Bitmap?)
}
