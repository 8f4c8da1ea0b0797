/*
 * Declares the callbacks that drive the main screen. They show and dismiss update progress,
 * deliver an imported profile (which may be null) or a core routing error, and start a
 * subscription update that reports back through an optional listener.
 */
package su.quaretec.proxyutility.util.interfaces

import su.quaretec.proxyutility.interfaces.ImportConfigViaSubResultListener
import su.quaretec.proxyutility.dto.CoreRoutingError
import su.quaretec.proxyutility.dto.ResultImportProfile
import su.quaretec.proxyutility.dto.SubscriptionItem

interface MainActivityCallListener {
    fun dismissUpdateProgress()
    fun onProfileImported(profile: ResultImportProfile?)
    fun onCoreRoutingError(error: CoreRoutingError)
    fun showUpdateProgress()

    /**
     * listener is called when the update has finished.
     */
    fun updateSubscription(subId: String, subItem: SubscriptionItem, listener: ImportConfigViaSubResultListener?)
}
