/*
 * Toggles the expanded state of the config group whose subId matches, saves the new state, and
 * writes the updated group back into the view model's list.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.update
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.util.MmkvManager

internal class ExpandToggleAction(
    private val viewModel: SendToTVViewModel,
) : (@ParameterName("subId") String) -> Unit {
    override fun invoke(
        subId: String
    ) {
        val currentState = viewModel.stateFlow.value
        // Only the first group with this subId is changed; an unknown subId leaves everything as
        // it is.
        val changingIndex = currentState.configList.indexOfFirst { it.subId == subId }
        if (changingIndex == -1) return
        val changingElement = currentState.configList[changingIndex]
        val newExpandStatus = !changingElement.isExpand
        // The group flag and the nested subscription item's flag are each negated from their own
        // current value.
        val newElement = changingElement.copy(
            isExpand = newExpandStatus,
            subscriptionItem = changingElement.subscriptionItem?.let { item ->
                item.copy(isExpand = !item.isExpand)
            }
        )

        // A group with a subscription item is saved through MmkvManager under its subId. Otherwise
        // one shared "storageExpandStatus" boolean is written.
        if (newElement.subscriptionItem != null) {
            MmkvManager.saveSubscription(newElement.subscriptionItem, newElement.subId)
        } else {
            viewModel.storageLazy.value.editor.putBoolean("storageExpandStatus", newElement.isExpand).apply()
        }

        // The list is rebuilt from the snapshot read above. For example, changing index 2 of 5
        // keeps items 0–1, inserts the new element, then keeps items 3–4.
        viewModel.mutableState.update { state ->
            state.copy(
                configList = persistentListOf<ConfigGroupsCache>().builder().apply {
                    addAll(currentState.configList.take(changingIndex))
                    add(newElement)
                    addAll(currentState.configList.drop(changingIndex + 1))
                }.build()
            )
        }
    }
}
