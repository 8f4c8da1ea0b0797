/*
 * Callbacks a subscription group's UI fires, each keyed by subscription id; refresh also takes the
 * item and a completion callback.
 */
package su.quaretec.proxyutility.interfaces

import su.quaretec.proxyutility.dto.SubscriptionItem

interface ConfigGroupActionsListener {
    fun onSubClick(subId: String)
    fun onPingSubClick(subId: String)
    fun onDeleteSubClick(subId: String)
    fun onEditSubClick(subId: String)
    fun onRefreshSubscriptionClick(subId: String?, subItem: SubscriptionItem?, onComplete: () -> Unit)
}
