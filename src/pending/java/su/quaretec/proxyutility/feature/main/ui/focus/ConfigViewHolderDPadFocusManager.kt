package su.quaretec.proxyutility.feature.main.ui.focus

import android.view.View
import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.ItemRecyclerConfigBinding
import su.quaretec.proxyutility.extension.isNightMode
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingViewHolderFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * D-pad focus for one config row's three views; subclasses supply what up and down moves do.
 */
abstract class ConfigViewHolderDPadFocusManager(
    private val binding: ItemRecyclerConfigBinding
) : DPadBindingViewHolderFocusManager<ItemRecyclerConfigBinding> {

    /**
     * Every one of the three listeners returns this as canMoveDown; focusPrevious plays the same
     * part for canMoveUp.
     */
    abstract fun focusNext(): Boolean

    abstract fun focusPrevious(): Boolean

    override fun getBinding(): ItemRecyclerConfigBinding {
        return binding
    }

    /**
     * In touch mode the three views can take focus only while night mode is on.
     */
    override fun onFocusEnter() {
        val rootContext = this.rootContext
        val isNightMode: Boolean = rootContext.isNightMode()
        binding.configView.isFocusableInTouchMode = isNightMode
        binding.configEdit.isFocusableInTouchMode = isNightMode
        binding.configGroupCheckbox.isFocusableInTouchMode = isNightMode
    }

    override fun bindDPadNavigation() {
        // Captured because, inside the anonymous listeners below, this means the listener, not the
        // manager.
        val manager = this

        binding.configView.setNavigationListener(object : DPadNavigationListener {

            // Left and right always report false, for every view in the row.
            override fun canMoveRight(): Boolean {
                return false
            }

            override fun canMoveLeft(): Boolean {
                return false
            }

            override fun canMoveDown(): Boolean {
                return manager.focusNext()
            }

            override fun canMoveUp(): Boolean {
                return manager.focusPrevious()
            }

            // Prefers the edit button, then the group checkbox, then the item itself
            override fun focusFirstVisibleView(): Boolean {
                // INVISIBLE and GONE are both skipped; if neither control shows, the item view
                // takes focus.
                if (binding.configEdit.visibility == View.VISIBLE) {
                    return binding.configEdit.requestFocus()
                }

                if (binding.configGroupCheckbox.visibility == View.VISIBLE) {
                    return binding.configGroupCheckbox.requestFocus()
                }

                return binding.configView.requestFocus()
            }

            override fun focusDefaultView(): Boolean {
                return binding.configView.requestFocus()
            }
        })

        binding.configEdit.setNavigationListener(object : DPadNavigationListener {

            override fun canMoveRight(): Boolean {
                return false
            }

            override fun canMoveLeft(): Boolean {
                return false
            }

            override fun canMoveDown(): Boolean {
                return manager.focusNext()
            }

            override fun canMoveUp(): Boolean {
                return manager.focusPrevious()
            }

            // Focuses itself with no visibility check, unlike the item view's listener.
            override fun focusFirstVisibleView(): Boolean {
                return binding.configEdit.requestFocus()
            }

            // All three listeners share the item view as their default target.
            override fun focusDefaultView(): Boolean {
                return binding.configView.requestFocus()
            }
        })

        binding.configGroupCheckbox.setNavigationListener(object : DPadNavigationListener {

            override fun canMoveRight(): Boolean {
                return false
            }

            override fun canMoveLeft(): Boolean {
                return false
            }

            override fun canMoveDown(): Boolean {
                return manager.focusNext()
            }

            override fun canMoveUp(): Boolean {
                return manager.focusPrevious()
            }

            override fun focusFirstVisibleView(): Boolean {
                return binding.configGroupCheckbox.requestFocus()
            }

            override fun focusDefaultView(): Boolean {
                return binding.configView.requestFocus()
            }
        })
    }
}
