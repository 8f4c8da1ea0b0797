package su.quaretec.proxyutility.util.interfaces

import su.quaretec.proxyutility.dto.CoreRoutingError
import su.quaretec.proxyutility.dto.ResultImportProfile
import su.quaretec.proxyutility.dto.SubscriptionItem

interface MainActivityCallListener {
    fun onStart()
    fun onImportResult(result: ResultImportProfile)
    fun onRoutingError(error: CoreRoutingError)
    /**
     * step is a callback the listener may invoke after handling errorText.
     */
    fun onRezervUpdate(errorText: String, item: SubscriptionItem, step: () -> Unit)
    fun onDone()
}
