package su.quaretec.proxyutility.interfaces

import su.quaretec.proxyutility.dto.SubscriptionItem

import unnamed.DPadFocusInitializer

/**
 * Callbacks for actions on one config group, each identified by its group id.
 */
interface ConfigGroupActionsListener {
    fun onGroupSelected(groupId: String)
    fun onGroupSubscriptionEdited(groupId: String, subscription: SubscriptionItem, dpadFocusInitializer: DPadFocusInitializer)
    fun onGroupRemoved(groupId: String)
    fun onGroupUpdated(groupId: String)
    fun onGroupShared(groupId: String)
}
