package su.quaretec.proxyutility.feature.subscription_sync

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionSyncBinding
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionSyncBindingImpl
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.dto.enums.EDeeplinkType
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.feature.send_to_tv.SendToTVServer
import su.quaretec.proxyutility.ui.dialog_fragments.BaseDialogFragment
import su.quaretec.proxyutility.util.QRCodeEncoder

/**
 * TV side of "send to TV": shows a QR of this TV's sync link (the phone sends over the local
 * socket, or through the API) or, after "web input", a code to enter on the website. Received
 * links go to the host's [Listener]; the dialog closes when the flow ends.
 */
class SubscriptionSyncDialogFragment : BaseDialogFragment() {
    private lateinit var binding: FragmentDialogSubscriptionSyncBinding
    private val viewModel: SubscriptionSyncViewModel by viewModels()

    /** Set by SendToTVServer; null until the first flow has its QR or code. */
    val dialogFlow = MutableStateFlow<DialogFlow?>(null)

    private val serverListener = object : SendToTVServer.Listener {
        override val fragment get() = this@SubscriptionSyncDialogFragment
        override fun onFailure() {
            (activity as? Listener)?.onFailedToReceiveData()
        }

        override fun onUrlReceived(url: String) {
            (activity as? Listener)?.onDataReceived(url)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dialog_subscription_sync, container, false)
        binding = FragmentDialogSubscriptionSyncBindingImpl(null, view)
        binding.backSkipButton.setOnClickListener { dismiss() }
        binding.webInputButton.setOnClickListener { viewModel.launchWebFlow(serverListener) }
        lifecycleScope.launchSafely(Dispatchers.Main) {
            dialogFlow.collect { flow ->
                binding.loaderLayout.isVisible = flow == null
                binding.flowsLayout.isVisible = flow != null
                val web = flow is DialogFlow.Web
                binding.browserFlowLayout.isVisible = web
                binding.orText.isVisible = !web
                binding.qrDescriptionText.isVisible = !web
                binding.qrImage.isVisible = !web
                binding.webInputButton.isVisible = !web
                when (flow) {
                    is DialogFlow.Mobile -> binding.qrImage.setImageBitmap(QRCodeEncoder.toBitmap(flow.url))
                    is DialogFlow.Web -> {
                        binding.browserCodeText.text = flow.code
                        binding.descriptionText.setText(R.string.subscription_sync_web_description)
                    }
                    null -> {}
                }
            }
        }
        if (savedInstanceState == null) viewModel.launchMobileFlow(serverListener)
        return view
    }

    /** Called by SendToTVServer (off the main thread) when a flow has ended. */
    fun onSyncFinished() {
        lifecycleScope.launchSafely(Dispatchers.Main) { dismissAllowingStateLoss() }
    }

    sealed interface DialogFlow {
        /** url: the base64 sync link the QR shows. */
        data class Mobile(val url: String) : DialogFlow

        /** code: the 5 characters to enter on the website. */
        data class Web(val code: String) : DialogFlow
    }

    /** The host activity: what the phone sent is imported through it. */
    interface Listener {
        suspend fun importBatchConfig(
            subscriptionText: String?,
            newDnsRoute: String?,
            newDnsDirect: Boolean?,
            newUpdateInterval: Boolean?,
        ): Result<Unit>

        fun onFailedToReceiveData()

        fun onDataReceived(url: String)
    }

    companion object {
        const val TAG = "DialogSubscriptionSync"

        /** The send-to-device deep link a phone scans: the TV's socket and uid as JSON. */
        fun buildSyncUrl(info: SocketServerInfo): String? =
            "happ://${EDeeplinkType.SEND_TO_DEVICE.prefix}${Gson().toJson(info)}"

        fun dismiss(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? SubscriptionSyncDialogFragment)?.dismissAllowingStateLoss()
        }
    }
}
