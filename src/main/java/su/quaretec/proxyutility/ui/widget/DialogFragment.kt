/*
 * A base dialog fragment that wraps a layout resource in an AlertDialog and positions its window.
 * onCreateDialog inflates layoutRes either on its own (wrapContent) or into the dialog_container
 * of the shared fragment_dialog card, with that card's title hidden, and stores the result in
 * contentView. onCreateView returns that same view, so the dialog must be created first, which the
 * fragment library does. onStart then sets the window's gravity and width.
 */
package su.quaretec.proxyutility.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import su.quaretec.proxyutility.R

open class DialogFragment(
    val layoutRes: Int,
    val gravity: Int?,
    @StyleRes val themeRes: Int? = null,
    val transparentCard: Boolean = false,
    val wrapContent: Boolean = false
) : androidx.fragment.app.DialogFragment() {
    
    /**
     * Null until onCreateDialog runs; while it is null, requireContentView throws
     * IllegalArgumentException.
     */
    private var contentView: View? = null
    
    final override fun onAttach(context: Context) {
        // Works on a copy of the configuration with fontScale set to 1, so text in this dialog
        // ignores the system font-size setting; onAttach is final, so subclasses cannot skip this.
        val conf = Configuration(context.resources?.configuration)
        conf.fontScale = 1f
        val configurationContext = context.createConfigurationContext(conf)
        super.onAttach(configurationContext)
    }
    
    /**
     * Rebuilt by the system (e.g. after a rotation), a dialog has lost the values and callbacks it was
     * constructed with, so it closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }
    
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return requireContentView()
    }
    
    override fun onStart() {
        super.onStart()
        // The window is null when no dialog exists, and then nothing is changed.
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.attributes = window.attributes.apply {
                // A null gravity argument means bottom and centred horizontally; the width matches
                // the parent unless wrapContent keeps the layout's own width.
                this.gravity = this@DialogFragment.gravity ?: (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                if (!wrapContent) {
                    this.width = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
        }
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (wrapContent) {
            contentView = layoutInflater.inflate(layoutRes, null)
        } else {
            contentView = layoutInflater.inflate(R.layout.fragment_dialog, null)
            // With attachToRoot set to true, the caller's layout becomes a child of
            // dialog_container inside the card.
            layoutInflater.inflate(layoutRes, requireContentView().findViewById(R.id.dialog_container), true)
            if (transparentCard) {
                requireContentView().findViewById<CardView>(R.id.cv_fragment_dialog).background = ColorDrawable(Color.TRANSPARENT)
            }
            requireContentView().findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
        }
        
        val builder = if (themeRes == null) {
            AlertDialog.Builder(requireContext())
        } else {
            AlertDialog.Builder(requireContext(), themeRes)
        }
        
        builder.setView(requireContentView())
        this.isCancelable = true
        return builder.create()
    }
    
    fun requireContentView(): View {
        return contentView ?: throw IllegalArgumentException("Required value was null.")
    }
}
