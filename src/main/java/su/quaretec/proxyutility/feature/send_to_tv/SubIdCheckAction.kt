/*
 * Handles the check box of a SubId row. It adds the argument to the checked set in the view
 * model's state or removes it, in the same way as the GuId handler.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.update
import su.quaretec.proxyutility.extension.withoutArg
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter.CheckArg

internal class SubIdCheckAction(
    private val viewModel: SendToTVViewModel
) : (CheckArg.SubId, Boolean) -> Unit {
    override fun invoke(checkArg: CheckArg.SubId, isChecked: Boolean) {
        viewModel.mutableState.update { state ->
            state.copy(
                checkedList = if (isChecked) {
                    // The set is rebuilt with the new argument added, so checking the same SubId
                    // twice keeps a single entry.
                    persistentSetOf<CheckArg>().builder().apply {
                        addAll(state.checkedList)
                        add(checkArg)
                    }.build()
                } else {
                    // Removal goes through withoutArg on the current checked set.
                    state.checkedList.withoutArg(checkArg)
                }
            )
        }
    }
}
