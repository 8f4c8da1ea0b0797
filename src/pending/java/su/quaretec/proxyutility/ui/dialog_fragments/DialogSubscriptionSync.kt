/*
 * Shows a dialog that fills the window, with an optional image that has rounded corners and a
 * close button. The bitmap given to the constructor is stored in the fragment arguments and read
 * back through a getter. onCreateDialog builds the binding and the image, and onStart later sets
 * that binding as the dialog content. onStart therefore relies on onCreateDialog having run first.
 */
package su.quaretec.proxyutility.ui.dialog_fragments

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowManager
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionSyncBinding

class DialogSubscriptionSync(
    bitmap: Bitmap? = null,
    private val closeAction: (() -> Unit)? = null
) : DialogFragment() {
    init {
        // The image is kept in the arguments, so a fragment the system recreates still shows it.
        if (bitmap != null) arguments = bundleOf("bitmap" to bitmap)
    }

    /**
     * The image is read back from the arguments on each access and is null when no bitmap was
     * given.
     */
    private val bitmap: Bitmap?
        get() = arguments?.let { BundleCompat.getParcelable(it, "bitmap", Bitmap::class.java) }
    private lateinit var binding: FragmentDialogSubscriptionSyncBinding
    override fun onStart() {
        super.onStart()

        dialog?.setContentView(binding.root)

        // This only runs closeAction and does not dismiss the dialog itself. A fragment the system
        // recreated has no closeAction, so it dismisses itself.
        binding.closeButton.setOnClickListener {
            closeAction?.invoke() ?: dismiss()
        }

        // The current window attributes are copied first so that other values stay as they were,
        // and only the width and height are widened to fill the window.
        dialog?.window?.let {
            val newLayoutParams = WindowManager.LayoutParams()
            newLayoutParams.copyFrom(it.attributes)
            newLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            newLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = newLayoutParams
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.AppThemeDialogFull)
        binding = ViewDataBinding.o(R.layout.fragment_dialog_subscription_sync, layoutInflater, null) as FragmentDialogSubscriptionSyncBinding
        bitmap?.let {
            // The corner radius is 10 dp converted to pixels, so at a density of 2 it becomes 20
            // px.
            builder.context?.resources?.let { res ->
                val radius: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, res.displayMetrics)

                val rbd = RoundedBitmapDrawableFactory.create(res, it)
                rbd.setCornerRadius(radius)

                binding.image.setImageDrawable(rbd)
            }
        }
        return builder.create()
    }

    companion object
}
