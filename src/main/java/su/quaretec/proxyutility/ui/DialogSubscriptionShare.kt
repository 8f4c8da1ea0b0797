/*
 * Shows a centered, cancelable dialog that reports a subscription share result, either as a QR
 * image or as a success or failure message. The state, bitmap and callback come in through the
 * constructor. onCreateDialog inflates the share layout and nests it in the base layout's frame.
 * onStart then sizes the window and picks the panel to show from the state. Because onStart reads
 * the binding, onCreateDialog must have run before it.
 */
package su.quaretec.proxyutility.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.graphics.Bitmap
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentDialogSubscriptionShareBinding
import su.quaretec.proxyutility.ui.widget.DialogFragment

/**
 * Called with no arguments, the dialog shows the failure text. The callback runs only from the
 * close button in the two QR states.
 */
class DialogSubscriptionShare(
    private val state: State = State.FAILURE,
    private val bitmap: Bitmap? = null,
    private val callback: () -> Unit = {},
) : DialogFragment(R.layout.fragment_binding_dialog, Gravity.CENTER, R.style.WrapContentDialog, false) {

    // Assigned in onCreateDialog. Reading it before then throws
    // UninitializedPropertyAccessException.
    private lateinit var binding: FragmentDialogSubscriptionShareBinding

    enum class State {
        /**
         * SUCCESS and FAILURE show the text panel. QR_CODE and QR_DATA_SEND show the image, and
         * only QR_CODE turns on the share button that enlarges it.
         */
        SUCCESS, FAILURE, QR_CODE, QR_DATA_SEND
    }

    @SuppressLint("UseGetLayoutInflater")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val result = super.onCreateDialog(savedInstanceState)
        // Inflated with no parent, so its layout params come from the frame it is added to below.
        val view = layoutInflater.inflate(R.layout.fragment_dialog_subscription_share, null, false)
        binding = FragmentDialogSubscriptionShareBinding.bind(view)
        // The frame comes from R.layout.fragment_binding_dialog, the layout passed to the base
        // class.
        requireContentView().findViewById<FrameLayout>(R.id.frame).apply {
            addView(binding.root)
        }

        return result
    }

    override fun onStart() {
        super.onStart()

        // This runs on every start, so the wrap-content window size is applied again after each
        // stop and start.
        dialog?.window?.run {
            attributes = attributes.apply {
                height = FrameLayout.LayoutParams.WRAP_CONTENT
                width = FrameLayout.LayoutParams.WRAP_CONTENT
            }
        }

        dialog?.setCancelable(true)

        // Visibility and listeners are assigned on each start, and each assignment replaces the
        // earlier one.
        when (state) {
            State.QR_CODE -> {
                binding.apply {
                    dialogShareQrMain.isVisible = true
                    dialogState.isVisible = false

                    dialogStateClose.setOnClickListener {
                        callback()
                        dismiss()
                    }
                    // If the bitmap is null or the fragment has no context, the QR panel is still
                    // shown but without an image.
                    bitmap?.let {
                        context?.resources?.let { res ->
                            val corner =
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 10f,
                                    res.displayMetrics
                                )
                            // The rounded drawable built here is shared by the inline image and
                            // the enlarged dialog.
                            val drawable =
                                RoundedBitmapDrawableFactory.create(res, it).also { drawable ->
                                    drawable.cornerRadius = corner
                                }
                            dialogShareQrContent.setImageDrawable(drawable)
                            dialogStateShare.apply {
                                isVisible = true
                                // Shows the QR code in a separate dialog
                                setOnClickListener {
                                    // A plain Dialog, not a fragment, so the fragment manager does
                                    // not restore it after recreation.
                                    Dialog(requireContext()).apply {
                                        setContentView(ImageView(context).apply {
                                            setImageDrawable(drawable)
                                        })
                                        show()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            State.QR_DATA_SEND -> {
                binding.apply {
                    dialogShareQrMain.isVisible = true
                    dialogState.isVisible = false

                    dialogStateClose.setOnClickListener {
                        callback()
                        dismiss()
                    }
                    bitmap?.let {
                        context?.resources?.let { res ->
                            val corner =
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 10f,
                                    res.displayMetrics
                                )
                            val drawable =
                                RoundedBitmapDrawableFactory.create(res, it).also { drawable ->
                                    drawable.cornerRadius = corner
                                }
                            dialogShareQrContent.setImageDrawable(drawable)
                            // This state has no share button, only the image and the close action.
                            dialogStateShare.isVisible = false
                        }
                    }
                }
            }

            State.SUCCESS -> {
                binding.apply {
                    dialogShareQrMain.isVisible = false
                    dialogState.isVisible = true
                    // If the fragment is detached, the text becomes empty.
                    dialogStateText.text = context?.getString(R.string.toast_success) ?: ""
                }
            }

            else -> {
                // Covers FAILURE, which is also the constructor default.
                binding.apply {
                    dialogShareQrMain.isVisible = false
                    dialogState.isVisible = true
                    dialogStateText.text = context?.getString(R.string.toast_failure) ?: ""
                }
            }
        }
    }

    companion object {
        fun show(
            manager: FragmentManager,
            state: State,
            bitmap: Bitmap? = null,
        ) {
            // Passes an empty callback, so the close button only dismisses. The simple class name
            // is used as the tag.
            DialogSubscriptionShare(state, bitmap) {}.apply {
                show(manager, DialogSubscriptionShare::class.java.simpleName)
            }
        }
    }
}
