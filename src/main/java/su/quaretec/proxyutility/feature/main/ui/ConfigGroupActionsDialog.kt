/*
 * Builds the group's action dialog from the base dialog's content view: five action rows, each
 * shown only when the group can use it. Every click first dismisses the dialog and then calls the
 * listener, so a null listener just closes it. A D-pad focus manager over the same binding sets
 * the focus and closes the dialog on back. With the default arguments (empty subId, no
 * subscription item, noServers true), only the select and delete rows are shown.
 */
package su.quaretec.proxyutility.feature.main.ui

import android.app.Dialog
import android.os.Bundle
import androidx.core.view.isVisible
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogConfigGroupActionsBinding
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.feature.main.ui.focus.ConfigGroupActionsDPadFocusManager
import su.quaretec.proxyutility.interfaces.ConfigGroupActionsListener
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus
import su.quaretec.proxyutility.ui.widget.DialogFragment

/**
 * The "more" actions of one group, those of [ConfigGroupActionsListener]: update, ping, edit, select
 * and delete. The plain server list has no subscription, so it offers no update or edit; a group
 * without servers offers no ping.
 */
class ConfigGroupActionsDialog(
    private val group: ConfigGroupsCache = ConfigGroupsCache("", null, emptyList()),
    private val noServers: Boolean = true,
    private val listener: ConfigGroupActionsListener? = null,
) : DialogFragment(R.layout.fragment_dialog_config_group_actions, null) {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // This runs after super.onCreateDialog, so the content view holding config_group_actions
        // is already in place.
        val binding = FragmentDialogConfigGroupActionsBinding.bind(requireContentView().findViewById(R.id.config_group_actions))
        val subId = group.subId
        val item = group.subscriptionItem
        with(binding) {
            // Update and edit need a subscription item, and ping needs servers; select and delete
            // are always shown.
            firstAction.isVisible = item != null
            secondAction.isVisible = !noServers
            thirdAction.isVisible = item != null
            // The refresh is started with an empty completion callback, because the dialog is
            // already gone when it finishes.
            firstAction.setOnClickListener { dismiss(); listener?.onRefreshSubscriptionClick(subId, item) {} }
            secondAction.setOnClickListener { dismiss(); listener?.onPingSubClick(subId) }
            thirdAction.setOnClickListener { dismiss(); listener?.onEditSubClick(subId) }
            fourthAction.setOnClickListener { dismiss(); listener?.onSubClick(subId) }
            fifthAction.setOnClickListener { dismiss(); listener?.onDeleteSubClick(subId) }
        }
        object : ConfigGroupActionsDPadFocusManager(binding) {
            override fun onBack() = dismiss()
        }.refreshFocus()
        return dialog
    }
}
