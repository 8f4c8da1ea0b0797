/*
 * Handles the check box of a GuId row: checking adds the argument to the view model's checked set,
 * and unchecking removes it.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.update
import su.quaretec.proxyutility.extension.withoutArg
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter.CheckArg

internal class GuIdCheckAction(
    private val viewModel: SendToTVViewModel
) : (CheckArg.GuId, Boolean) -> Unit {
    override fun invoke(checkArg: CheckArg.GuId, isChecked: Boolean) {
        viewModel.mutableState.update { state ->
            state.copy(
                checkedList = if (isChecked) {
                    // Checking copies the current set and adds the argument; checking an entry
                    // that is already present leaves the set the same.
                    persistentSetOf<CheckArg>().builder().apply {
                        addAll(state.checkedList)
                        add(checkArg)
                    }.build()
                } else {
                    // Unchecking hands removal to withoutArg on the current set.
                    state.checkedList.withoutArg(checkArg)
                }
            )
        }
    }
}
