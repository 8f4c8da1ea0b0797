/*
 * Dialog shown when routing sections are missing from a route file. It reads the file and section
 * names from its arguments, inflates and checks its views by hand, and picks its message by
 * whether an active routing profile exists. With a profile, the update button starts GEOIP and
 * GEOSITE downloads for that profile. The run button dismisses the dialog and asks the host, if it
 * implements MainActivityActionsListener, to run without routing. The repository and the download
 * manager come from the application singleton when the fragment is constructed.
 */
package su.quaretec.proxyutility.ui.dialog_fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.launch
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogCoreRoutingErrorBinding
import su.quaretec.proxyutility.dto.DownloadFilesInfo
import su.quaretec.proxyutility.interfaces.MainActivityActionsListener
import su.quaretec.proxyutility.util.DownloadGeoFilesManager
import su.quaretec.proxyutility.util.RouteSettingsRepository
import su.quaretec.proxyutility.util.enums.GeoFileType
import su.quaretec.proxyutility.util.interfaces.DownloadGeoFilesListener

class DialogCoreRoutingErrorFragment : BaseDialogFragment() {
    private lateinit var binding: FragmentDialogCoreRoutingErrorBinding

    /**
     * Filled from the arguments in onCreateView; it stays empty when the argument key is absent.
     */
    private var routeFileName: String = ""
    private var sectionsName: String = ""

    private val downloadManager: DownloadGeoFilesManager =
        HappApplication.instance.downloadGeoFilesManager
    private val routeSettingsRepository: RouteSettingsRepository =
        HappApplication.instance.routeSettingsRepository

    /**
     * Set in onAttach only if the host context implements the interface; otherwise it is null and
     * the run-without-routing call is skipped.
     */
    var listener: MainActivityActionsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? MainActivityActionsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the fragment was created without arguments.
        val args = requireNotNull(arguments)
        routeFileName = args.getString("core_routing_file_name", "")
        sectionsName = args.getString("core_routing_sections_name", "")

        val view = inflater.inflate(R.layout.fragment_dialog_core_routing_error, container, false)

        // Reports a missing child by its resource name. Every required id below is looked up even
        // when its view is unused, so a layout lacking any of them fails here.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val btnClose = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.btn_close)
            ?: missingView(R.id.btn_close)
        val btnRun = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.btn_run)
            ?: missingView(R.id.btn_run)
        val btnUpdate = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.btn_update)
            ?: missingView(R.id.btn_update)
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.cl_btn)
            ?: missingView(R.id.cl_btn)
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.cl_title)
            ?: missingView(R.id.cl_title)
        ViewBindings.findChildViewById<LinearLayout>(view, R.id.fragment_main)
            ?: missingView(R.id.fragment_main)
        val tvContent = ViewBindings.findChildViewById<TextView>(view, R.id.tv_content)
            ?: missingView(R.id.tv_content)
        ViewBindings.findChildViewById<TextView>(view, R.id.tv_title)
            ?: missingView(R.id.tv_title)

        // The layout root must be a ConstraintLayout or this cast throws.
        return FragmentDialogCoreRoutingErrorBinding(
            view as ConstraintLayout, btnClose, btnRun, btnUpdate, tvContent
        ).apply {
            binding = this

            // Without an active profile there is nothing to download for, so the update button is
            // hidden and a message variant without a profile is shown.
            if (routeSettingsRepository.getActiveProfile() == null) {
                btnUpdate.visibility = View.GONE
                tvContent.text = getString(R.string.core_fail_run_section_missing_without_profile, sectionsName, routeFileName)
            } else {
                tvContent.text = getString(R.string.core_fail_run_section_missing, sectionsName, routeFileName)
            }

            btnClose.setOnClickListener { dismiss() }
            btnUpdate.setOnClickListener {
                // The profile is read again at click time and nothing happens if none is active;
                // hiding the button prevents a second set of downloads.
                val cache = routeSettingsRepository.getActiveProfile() ?: return@setOnClickListener
                btnUpdate.visibility = View.GONE
                // Both downloads run as sibling coroutines in the fragment's lifecycle scope, so
                // they proceed concurrently and are cancelled if the fragment is destroyed. Their
                // listener callbacks are empty, so no progress or result is shown.
                lifecycleScope.launch {
                    launch {
                        downloadManager.downloadFiles(GeoFileType.GEOIP, cache, object : DownloadGeoFilesListener {
                            override fun onFinished(profileName: String, isSuccess: Boolean) {}
                            override fun onStarted() {}
                            override fun onProgress(info: DownloadFilesInfo) {}
                        })
                    }
                    launch {
                        downloadManager.downloadFiles(GeoFileType.GEOSITE, cache, object : DownloadGeoFilesListener {
                            override fun onFinished(profileName: String, isSuccess: Boolean) {}
                            override fun onStarted() {}
                            override fun onProgress(info: DownloadFilesInfo) {}
                        })
                    }
                }
            }

            // The empty listener makes the root consume taps, so they do not fall through to views
            // behind the dialog.
            binding.root.setOnClickListener {  }
            binding.btnRun.setOnClickListener {
                // The dialog is dismissed first, then the host is notified.
                dismiss()
                listener?.onRunWithoutRouting()
            }
        }.root
    }

    companion object
}
