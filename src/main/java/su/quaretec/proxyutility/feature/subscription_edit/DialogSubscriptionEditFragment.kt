/*
 * Edits one stored subscription in a dialog. show() puts a SubscriptionEditState in the arguments,
 * with the subscription id and whether it already exists. The view model reads that state, and the
 * fragment loads the item from MMKV, or starts a blank one. URL edits reach the view model as
 * trimmed text. Save copies the form back onto the item, stores it under the same id and tells the
 * host activity whether a refetch is needed. A D-pad focus manager handles focus and dismissal.
 */
package su.quaretec.proxyutility.feature.subscription_edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionEditBinding
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionEditBindingImpl
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.ui.dialog_fragments.BaseDialogFragment
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus
import su.quaretec.proxyutility.util.MmkvManager

/**
 * Add/edit dialog of one subscription: title, URL and its flags. Save stays disabled while the
 * URL is empty (the binding follows the state's url).
 */
class DialogSubscriptionEditFragment : BaseDialogFragment() {
    private lateinit var binding: FragmentDialogSubscriptionEditBinding
    private val viewModel: SubscriptionEditViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dialog_subscription_edit, container, false)
        // The binding is built over the view inflated above and gets the state, which drives the
        // save button.
        binding = FragmentDialogSubscriptionEditBindingImpl(null, view)
        val state = viewModel.state.value
        val subId = state.editSubId
        // If the id is unknown or null, the form is filled from a SubscriptionItem with its
        // default values.
        val item = subId?.let { MmkvManager.decodeSubscription(it) } ?: SubscriptionItem()
        binding.setState(state)

        binding.titleEdit.setText(item.name)
        // The listener is attached before setText, so the loaded URL also reaches the view model's
        // url.
        binding.urlEdit.doAfterTextChanged { viewModel.updateUrl(it.toString().trim()) }
        binding.urlEdit.setText(item.url)
        // An encrypted subscription keeps its URL out of sight; the flag is the provider's.
        binding.clUrl.isVisible = !item.isLocked
        binding.encryptedSubscriptionSwitch.isChecked = item.isLocked
        // The switch only shows the flag and cannot be changed here.
        binding.encryptedSubscriptionSwitch.isEnabled = false
        binding.hideServerSettingsSwitch.isChecked = item.hideSettings
        // When the item has no meta params, insecure reads as off.
        binding.allowInsecureSwitch.isChecked = item.metaParams?.insecure == true

        binding.dialogStateClose.setOnClickListener { dismiss() }
        binding.btnSave.setOnClickListener {
            // Without an id nothing is saved and the dialog stays open.
            if (subId == null) return@setOnClickListener
            val url = viewModel.state.value.url
            // A new subscription, or a new URL, has to be fetched again.
            val needUpdate = !state.isUpdate || !item.isSameUrl(url)
            item.name = binding.titleEdit.text.toString().trim()
            item.url = url
            item.hideSettings = binding.hideServerSettingsSwitch.isChecked
            // Meta params are created only when missing, so their other fields are kept.
            item.metaParams = (item.metaParams ?: MetaParams()).apply { insecure = binding.allowInsecureSwitch.isChecked }
            MmkvManager.saveSubscription(item, subId)
            (activity as? DialogSubscriptionEditFragmentListener)?.onSubscriptionEdited(subId, needUpdate)
            dismiss()
        }
        object : SubscriptionEditFocusManager(binding) {
            override fun onDismissRequested() = dismiss()
        }.refreshFocus()
        return view
    }

    companion object {
        fun show(fragmentManager: FragmentManager, subId: String, containerId: Int) {
            // isUpdate is true only if the id is already stored; for a new id every save asks for
            // a refetch.
            val state = SubscriptionEditState(editSubId = subId, isUpdate = MmkvManager.decodeSubscription(subId) != null)
            val fragment = DialogSubscriptionEditFragment()
            fragment.arguments = bundleOf(SubscriptionEditViewModel.STATE_KEY to state)
            BaseDialogFragment.show(fragmentManager, fragment, null, containerId)
        }
    }
}
