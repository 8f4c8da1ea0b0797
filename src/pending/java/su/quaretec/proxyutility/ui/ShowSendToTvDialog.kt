package su.quaretec.proxyutility.ui

import androidx.core.os.bundleOf
import kotlinx.coroutines.flow.first
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.feature.send_to_tv.DialogSubscriptionSendToTVFragment
import su.quaretec.proxyutility.ui.dialog_fragments.BaseDialogFragment
import su.quaretec.proxyutility.util.HappConfigManager

suspend fun MainActivity.showSendToTvDialog(share: HappConfigManager.ImportStatus.LaunchShareServer) {
    // Suspends until the flow's first value and opens the send dialog only when it is true.
    if (mainViewModel.isAnyProtectedOrShared.first()) {
        // A null subscription list is passed on as an empty array.
        val configList = mainViewModel.subscriptionsFlow.value ?: emptyList()

        BaseDialogFragment.show(
            supportFragmentManager,
            DialogSubscriptionSendToTVFragment().apply {
                // Each subscription is serialized to its own JSON string, so the fragment receives
                // a string array.
                arguments = bundleOf(
                    "config_list" to
                        configList.map { DialogSubscriptionSendToTVFragment.gsonLazy.value.toJson(it) }
                            .toTypedArray(),
                    "socket_server_info" to share.serverInfo,
                )
            },
            DialogSubscriptionSendToTVFragment.Companion::class.java.name,
            R.id.fragment_container_view,
        )
    } else {
        // Otherwise warn that there are no subscriptions to send.
        DialogAlert.show(
            activity = this,
            title = getString(R.string.toast_failure),
            message = getString(R.string.send_to_tv_err_no_subs),
            okText = getString(android.R.string.ok),
            layoutRes = R.layout.dialog_alert_warning,
        )
    }
}
