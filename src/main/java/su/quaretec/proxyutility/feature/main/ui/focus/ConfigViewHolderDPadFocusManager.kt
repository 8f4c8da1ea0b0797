/*
 * Wires D-pad navigation for one config row built from ItemRecyclerConfigBinding, which has a row
 * item, an edit button and a group checkbox. onFocusEnter lets the three views take focus in touch
 * mode only on a TV. onFocusExit sets a navigation listener on each of the three views. Up and
 * down leave the row through the abstract focusNext and focusPrevious, which subclasses supply,
 * while left and right move focus among the row's own views. These listeners are set only in
 * onFocusExit.
 */
package su.quaretec.proxyutility.feature.main.ui.focus

import android.view.View
import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.ItemRecyclerConfigBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingViewHolderFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * Keeps the binding passed at construction, and getBinding returns that same instance.
 */
abstract class ConfigViewHolderDPadFocusManager(
    private val binding: ItemRecyclerConfigBinding
) : DPadBindingViewHolderFocusManager<ItemRecyclerConfigBinding> {

    /**
     * Every one of the three listeners returns this as onDown; focusPrevious plays the same
     * part for onUp.
     */
    abstract fun focusNext(): Boolean

    abstract fun focusPrevious(): Boolean

    override fun getBinding(): ItemRecyclerConfigBinding {
        return binding
    }

    /**
     * In touch mode the three views can take focus only on a TV.
     */
    override fun onFocusEnter() {
        // Read once per call, so all three views get the same flag.
        val isTv = rootContext.isTv()
        binding.clConfig.isFocusableInTouchMode = isTv
        binding.configEdit.isFocusableInTouchMode = isTv
        binding.configGroupCheckbox.isFocusableInTouchMode = isTv
    }

    override fun onFocusExit() {
        // Captured because inside each object expression below, this refers to the listener, not
        // to the manager.
        val manager = this

        binding.clConfig.setNavigationListener(object : DPadNavigationListener {

            // Back and the fallback always report false, for every view in the row.
            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return false
            }

            override fun onDown(): Boolean {
                return manager.focusNext()
            }

            override fun onUp(): Boolean {
                return manager.focusPrevious()
            }

            // Prefers the edit button, then the group checkbox, then the item itself
            override fun onRight(): Boolean {
                // Only View.VISIBLE counts, so INVISIBLE or GONE skips the view. For example, with
                // the edit button GONE and the checkbox VISIBLE, focus goes to the checkbox, and
                // with both hidden it stays on clConfig. The result is whatever requestFocus
                // returns.
                if (binding.configEdit.visibility == View.VISIBLE) {
                    return binding.configEdit.requestFocus()
                }

                if (binding.configGroupCheckbox.visibility == View.VISIBLE) {
                    return binding.configGroupCheckbox.requestFocus()
                }

                return binding.clConfig.requestFocus()
            }

            override fun onLeft(): Boolean {
                return binding.clConfig.requestFocus()
            }
        })

        binding.configEdit.setNavigationListener(object : DPadNavigationListener {

            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return false
            }

            override fun onDown(): Boolean {
                return manager.focusNext()
            }

            override fun onUp(): Boolean {
                return manager.focusPrevious()
            }

            // The edit button is a right-edge stop, so right asks for focus on itself and focus
            // stays where it is.
            override fun onRight(): Boolean {
                return binding.configEdit.requestFocus()
            }

            // Left from all three listeners goes to the item view.
            override fun onLeft(): Boolean {
                return binding.clConfig.requestFocus()
            }
        })

        binding.configGroupCheckbox.setNavigationListener(object : DPadNavigationListener {

            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return false
            }

            override fun onDown(): Boolean {
                return manager.focusNext()
            }

            override fun onUp(): Boolean {
                return manager.focusPrevious()
            }

            // The checkbox is likewise a right-edge stop, so right requests focus on itself.
            override fun onRight(): Boolean {
                return binding.configGroupCheckbox.requestFocus()
            }

            override fun onLeft(): Boolean {
                return binding.clConfig.requestFocus()
            }
        })
    }
}
