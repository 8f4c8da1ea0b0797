/*
 * Non-cancelable text-input dialog whose title, label, buttons and length limit depend on
 * InputType. The confirm button passes the edited text to resultCallback, the neutral button
 * passes an empty string, and the negative button only dismisses. URL types show a live character
 * count and the neutral button. DNS types hide the count. TITLE hides the neutral button, caps
 * input at 127 characters and relabels the confirm button.
 */
package su.quaretec.proxyutility.ui

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.core.view.isVisible

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.ui.widget.DialogFragment
import su.quaretec.proxyutility.util.Utils

class DialogInputCustom(
    private val inputType: InputType = InputType.TITLE,
    private val initialText: String? = null,
    private val resultCallback: ((String) -> Unit)? = null,
) : DialogFragment(
    R.layout.dialog_input_custom,
    gravity = Gravity.CENTER,
    wrapContent = false
) {

    companion object {
        fun show(
            activity: BaseActivity,
            inputType: InputType,
            initialText: String? = null,
            resultCallback: ((String) -> Unit)? = null
        ) {
            val dialog = DialogInputCustom(
                inputType,
                initialText,
                resultCallback
            )
            // The tag is the class's simple name, so every instance shares one fragment tag.
            dialog.show(activity.supportFragmentManager, DialogInputCustom::class.java.simpleName)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvText = view.findViewById<AppCompatTextView>(R.id.tv_text)
        val btnNegative = view.findViewById<Button>(R.id.btn_negative)
        val btnNeutral = view.findViewById<Button>(R.id.btn_neutral)
        val btnPositive = view.findViewById<Button>(R.id.btn_positive)
        val etText = view.findViewById<EditText>(R.id.et_text)
        val symbolsIndicator = view.findViewById<TextView>(R.id.tv_symbols_indicator)

        // The when is an expression over the enum and must be exhaustive, so adding an InputType
        // requires a new title here.
        val title = when (inputType) {
            InputType.IP_URL -> getString(R.string.title_geoip)
            InputType.SITE_URL -> getString(R.string.title_geosite)
            InputType.REMOTE_DNS -> getString(R.string.routing_settings_remote_dns)
            InputType.DOMESTIC_DNS -> getString(R.string.routing_settings_domestic_dns)
            InputType.TITLE -> getString(R.string.routing_settings_title_name)
        }
        tvTitle.text = title

        // A null initialText leaves the field empty. The text is set before any watcher attaches,
        // so each branch below reads the preset length directly for its first count.
        initialText?.let { etText.setText(Utils.toEditable(it)) }

        btnPositive.setOnClickListener {
            resultCallback?.invoke(etText.text.toString())
            dismiss()
        }
        btnNeutral.setOnClickListener {
            // Neutral sends an empty string through the same callback rather than skipping it.
            resultCallback?.invoke("")
            dismiss()
        }
        // Dismisses without calling resultCallback.
        btnNegative.setOnClickListener { dismiss() }

        when (inputType) {
            InputType.IP_URL, InputType.SITE_URL -> {
                symbolsIndicator.isVisible = true
                // The first count is the preset text's length, for example 20 for a 20-character
                // URL; the watcher refreshes it after each edit.
                symbolsIndicator.text = requireContext().getString(R.string.dialog_input_url_symbols_indicator, etText.text.toString().length)
                etText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
                    override fun afterTextChanged(editable: Editable?) {
                        symbolsIndicator.text = requireContext().getString(R.string.dialog_input_url_symbols_indicator, editable.toString().length)
                    }
                })
                tvText.text = "URL"
                btnNeutral.isVisible = true
            }
            InputType.REMOTE_DNS, InputType.DOMESTIC_DNS -> {
                symbolsIndicator.isGone = true
                tvText.text = "DNS"
                btnNeutral.isVisible = true
            }
            InputType.TITLE -> {
                tvText.text = ""
                btnNeutral.isVisible = false

                symbolsIndicator.isVisible = true
                // For example, this shows "12 / 127" for a 12-character preset title.
                symbolsIndicator.text = "${etText.text.toString().length} / 127"
                etText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
                    override fun afterTextChanged(editable: Editable?) {
                        symbolsIndicator.text = "${editable.toString().length} / 127"
                    }
                })

                // Replaces any filters from the layout. Typed or pasted input is truncated at 127
                // characters. The filter is set after setText, so a longer preset stays until it
                // is edited.
                etText.filters = arrayOf(object : InputFilter.LengthFilter(127) {})

                // Only TITLE relabels the confirm button; the other types keep the layout's label.
                btnPositive.text = requireContext().getString(R.string.dialog_subscription_edit_button_create)
            }
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Never cancelable, which leaves the three buttons as the way to close it.
            isCancelable = false
        }
    }

    /**
     * Each constant selects a title in onViewCreated and one of three layout branches.
     */
    enum class InputType {
        IP_URL, SITE_URL, REMOTE_DNS, DOMESTIC_DNS, TITLE
    }
}
