/*
 * Centered alert dialog fragment built from constructor arguments and shown through the
 * companion's show. Without contentLayout it uses the stock alert layout at full size. A custom
 * layout wraps its content instead and must still supply the title, content and positive views;
 * the negative and close buttons are optional. onViewCreated fills in the texts and wires the
 * buttons, and onCreateDialog applies the cancelable flag.
 */
package su.quaretec.proxyutility.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.view.isGone
import androidx.core.view.isVisible

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.widget.DialogFragment

class DialogAlert(
    private val cancelable: Boolean = true,
    private val title: String? = null,
    private val message: String = "",
    private val positiveText: String? = null,
    private val negativeText: String? = null,
    @LayoutRes private val contentLayout: Int? = null,
    private val positiveCallback: (() -> Unit)? = null,
    private val negativeCallback: (() -> Unit)? = null
) :
    DialogFragment(contentLayout ?: R.layout.dialog_alert, gravity = Gravity.CENTER, wrapContent = contentLayout != null) {

    companion object {
        fun show(
            activity: BaseActivity,
            cancelable: Boolean = true,
            title: String? = null,
            message: String,
            positiveText: String? = null,
            negativeText: String? = null,
            @LayoutRes contentLayout: Int? = null,
            positiveCallback: (() -> Unit)? = null,
            negativeCallback: (() -> Unit)? = null
        ) {
            val dialog = DialogAlert(
                cancelable,
                title,
                message,
                positiveText,
                negativeText,
                contentLayout,
                positiveCallback,
                negativeCallback
            )
            // The tag is the class's simple name, so every instance shares one fragment tag.
            dialog.show(activity.supportFragmentManager, DialogAlert::class.java.simpleName)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val buttonPositive = view.findViewById<Button>(R.id.btn_positive)
        val buttonNegative = view.findViewById<Button?>(R.id.btn_negative)
        val buttonClose = view.findViewById<ImageView?>(R.id.btn_close)

        // The isTv() result sets touch-mode focusability on all three buttons.
        val dpadMode = view.context.isTv()

        if (title != null) tvTitle.text = title else tvTitle.isVisible = false
        tvContent.text = message
        buttonPositive.text = positiveText ?: getString(android.R.string.ok)
        buttonPositive.isFocusableInTouchMode = dpadMode
        // There are three cases: a callback runs and then dismisses; text alone just dismisses;
        // with neither, the button is hidden even though its label was already set to OK.
        if (positiveCallback != null) buttonPositive.setOnClickListener {
            positiveCallback.invoke()
            dismiss()
        }
        else if (positiveText != null) buttonPositive.setOnClickListener { this.dismiss() }
        else buttonPositive.isGone = true

        buttonNegative?.text = negativeText ?: getString(android.R.string.cancel)
        buttonNegative?.isFocusableInTouchMode = dpadMode
        buttonClose?.isFocusableInTouchMode = dpadMode

        // A non-null negativeCallback returns Unit, so it runs instead of dismiss and must close
        // the dialog itself; a null callback yields null and triggers dismiss.
        buttonNegative?.setOnClickListener { negativeCallback?.invoke() ?: dismiss() }
        buttonClose?.setOnClickListener { dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Applies the constructor's cancelable flag while the dialog is being created.
            isCancelable = cancelable
        }
    }

}
