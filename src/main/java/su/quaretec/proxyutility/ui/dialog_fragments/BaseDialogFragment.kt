/*
 * Base dialog fragment that pins the font scale to 1 and closes on back press. In onStart it makes
 * the dialog window fill the screen, anchored at the bottom. A companion helper adds a fragment
 * into a container view through a fragment transaction.
 */
package su.quaretec.proxyutility.ui.dialog_fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import su.quaretec.proxyutility.ui.BaseActivity

open class BaseDialogFragment : DialogFragment() {

    override fun onAttach(context: Context) {
        // The host's configuration is copied with fontScale forced to 1, so the dialog's resources
        // ignore the user's system font size while the original configuration stays untouched.
        val configuration = Configuration(context.resources?.configuration)
        configuration.fontScale = 1f
        val newContext = context.createConfigurationContext(configuration)
        super.onAttach(newContext)
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is bound to this fragment's lifecycle, so it is removed when the fragment
        // is destroyed; while registered, it turns a back press into dismiss.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            dismiss()
        }
    }

    final override fun onStart() {
        super.onStart()
        dialog?.setCancelable(true)
        dialog?.window?.let {
            WindowCompat.setDecorFitsSystemWindows(it, true)
            it.attributes = it.attributes.apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        if (activity is BaseActivity)
            view?.let { vu ->
                ViewCompat.setOnApplyWindowInsetsListener(vu) { _, windowInsets ->
                    windowInsets
                }
            }
    }

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            fragment: BaseDialogFragment,
            tag: String?,
            viewId: Int?
        ) {
            val ft = fragmentManager.beginTransaction()
            ft.setReorderingAllowed(true)
            // viewId must be non-null or this throws; the fragment is added into that container
            // view instead of being shown as a separate dialog window.
            ft.add(viewId!!, fragment, tag)
            ft.commit()
        }
    }
}
