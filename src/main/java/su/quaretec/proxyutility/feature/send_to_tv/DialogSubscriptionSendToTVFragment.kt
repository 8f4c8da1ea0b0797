/*
 * Shows a dialog that lists config groups, lets the user check some of them and sends the
 * selection to a TV through SendToTVViewModel. The groups arrive as JSON strings in the fragment
 * arguments and are written into the view model's mutableState. The adapter's expand and check
 * actions update that same state. A collector on stateFlow then rebinds the list and the send
 * button. Each send result opens an alert; a socket failure can retry over the API, and that
 * retry's result goes back through the same handler.
 */
package su.quaretec.proxyutility.feature.send_to_tv

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionSendToTvBinding
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.ui.BaseActivity
import su.quaretec.proxyutility.ui.DialogAlert
import su.quaretec.proxyutility.ui.dialog_fragments.BaseDialogFragment
import su.quaretec.proxyutility.ui.foundation.component.SpacingDecorator

class DialogSubscriptionSendToTVFragment : BaseDialogFragment() {
    private lateinit var binding: FragmentDialogSubscriptionSendToTvBinding

    private val viewModel: SendToTVViewModel by viewModels { defaultViewModelProviderFactory }
    /**
     * Maps the state down to its checked set. It starts eagerly in lifecycleScope and seeds from
     * the current value, so the adapter has a value as soon as the lazy adapter first reads it.
     */
    private val checkedListState by lazy { viewModel.stateFlow.map { state -> state.checkedList }.stateIn(lifecycleScope, SharingStarted.Eagerly, viewModel.stateFlow.value.checkedList) }
    /**
     * All three actions get the same viewModel, so expand and check events from rows end up in the
     * state that the collector below re-renders.
     */
    private val adapter by lazy {
        ConfigGroupRecyclerAdapter(
            checkedListState,
            ExpandToggleAction(viewModel),
            SubIdCheckAction(viewModel),
            GuIdCheckAction(viewModel),
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dialog_subscription_send_to_tv, container, false)
        binding = FragmentDialogSubscriptionSendToTvBinding.bind(view)
        val params = binding.rootLayout.layoutParams as ViewGroup.MarginLayoutParams
        // The dialog content is pushed down by the navigation bar height; the cast requires the
        // host activity to be a BaseActivity.
        params.topMargin = (activity as BaseActivity).getBarHeight(BaseActivity.TypeBar.NAVIGATION)

        binding.rvConfigGroups.setHasFixedSize(true)
        val spacingValue = resources.getDimension(R.dimen.layout_margin_spacing_quaternary).toInt()
        binding.rvConfigGroups.addItemDecoration(SpacingDecorator(spacingValue))
        binding.rvConfigGroups.layoutManager = LinearLayoutManager(requireContext())
        binding.rvConfigGroups.adapter = adapter

        binding.btnSend.setOnClickListener {
            // The send runs in lifecycleScope, so the result handling is tied to the fragment's
            // lifecycle rather than the view model's.
            lifecycleScope.launchSafely(Dispatchers.Main) {
                val result = viewModel.sendToTv()
                onSendToTvResult(result)
            }
        }
        binding.btnCancel.setOnClickListener { dismiss() }
        // A tap on the root view dismisses the dialog just as Cancel does.
        binding.root.setOnClickListener { dismiss() }

        // Each string is parsed on its own into a ConfigGroupsCache and the whole list replaces
        // configList. If there is no "config_list" argument, the state is left as it was.
        arguments?.getStringArray("config_list")?.also { array: Array<String> ->
            val configList = array.map { json ->
                gsonLazy.value.fromJson(json, TypeToken.get(ConfigGroupsCache::class.java))
            }
            viewModel.mutableState.update { state -> state.copy(configList = configList.toImmutableList()) }
        }

        // On each emission, Send is enabled only while something is checked, and the full config
        // list is submitted again.
        val onStateChange: suspend (SendToTVState) -> Unit = { state: SendToTVState ->
            binding.btnSend.isEnabled = state.hasCheckedItems
            adapter.submitConfigGroups(state.configList)
        }
        // Follows the state while the dialog is shown; cancelled in onDismiss
        viewModel.stateMonitoringJob = viewModel.viewModelScope.launchSafely(Dispatchers.Main) {
            viewModel.stateFlow.collect { state -> onStateChange(state) }
        }

        return binding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Nulling the field after cancelling means a later view creation stores its own fresh job.
        viewModel.stateMonitoringJob?.cancel()
        viewModel.stateMonitoringJob = null
    }

    /**
     * The three plain error kinds each show a warning with only OK. SocketSendError offers an API
     * fallback, and Success closes the dialog and shows a toast.
     */
    private fun onSendToTvResult(result: SendToTvResult) {
        lifecycleScope.launchSafely(Dispatchers.Main) {
            when (result) {
                is SendToTvResult.UnknownError -> {
                    DialogAlert.show(
                        activity = requireActivity() as BaseActivity,
                        message = getString(R.string.send_to_tv_failed_to_send),
                        positiveText = getString(android.R.string.ok),
                        contentLayout = R.layout.dialog_alert_warning,
                        positiveCallback = {},
                    )
                }

                is SendToTvResult.ApiSendError -> {
                    // The API status code is formatted into the failure message.
                    DialogAlert.show(
                        activity = requireActivity() as BaseActivity,
                        message = resources.getString(R.string.send_to_tv_failure_api, result.statusCode),
                        positiveText = getString(android.R.string.ok),
                        contentLayout = R.layout.dialog_alert_warning,
                        positiveCallback = {},
                    )
                }

                is SendToTvResult.ApiNoInternetError -> {
                    DialogAlert.show(
                        activity = requireActivity() as BaseActivity,
                        message = getString(R.string.send_to_tv_failure_api_no_inet),
                        positiveText = getString(android.R.string.ok),
                        contentLayout = R.layout.dialog_alert_warning,
                        positiveCallback = {},
                    )
                }

                is SendToTvResult.SocketSendError -> {
                    // The message joins the result's own reason string with the API prompt. Send
                    // calls sendViaApi and passes that result back into this method, so an API
                    // failure shows its own alert. Cancel dismisses the whole dialog fragment.
                    DialogAlert.show(
                        activity = requireActivity() as BaseActivity,
                        title = getString(R.string.warning_text),
                        message = getString(result.reasonRes) + "\n" + getString(R.string.send_to_tv_send_via_api),
                        positiveText = getString(R.string.send),
                        negativeText = getString(R.string.cancel),
                        contentLayout = R.layout.dialog_alert_v2,
                        positiveCallback = {
                            lifecycleScope.launchSafely(Dispatchers.Main) {
                                val apiResult = viewModel.sendViaApi()
                                onSendToTvResult(apiResult)
                            }
                        },
                        negativeCallback = { dismiss() },
                    )
                }

                is SendToTvResult.Success -> {
                    dismiss()
                    requireContext().toast(R.string.toast_success)
                }
            }
        }
    }

    companion object {
        /**
         * One Gson instance is created on first use and shared by all instances of this fragment.
         */
        val gsonLazy = lazy { Gson() }
    }
}
