/*
 * Sets up D-pad handling for the three focusable parts of a config list row: the main item, an
 * edit control and a group checkbox. Left always returns focus to the main item. Up and down go to
 * moveFocusUp and moveFocusDown, which the subclass supplies. Right from the main item goes to
 * whichever of the edit control or checkbox is visible. Focusability in touch mode is turned on
 * only when focusContext reports a TV.
 */
package su.quaretec.proxyutility.feature.main.ui.focus

import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding

import su.quaretec.proxyutility.databinding.ItemRecyclerConfigBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingViewHolderFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.bindNavigation
import su.quaretec.proxyutility.ui.foundation.dpad.focusContext

abstract class ConfigViewHolderFocusManager(
    val binding: ItemRecyclerConfigBinding
) : DPadBindingViewHolderFocusManager<ItemRecyclerConfigBinding> {
    // Moving between list items is left to the implementing view holder
    abstract fun moveFocusUp(): Boolean

    abstract fun moveFocusDown(): Boolean

    final override fun getViewBinding(): ViewBinding = binding

    /**
     * All three views get the same flag, so on a non-TV device touching them does not move focus
     * to them first.
     */
    final override fun updateFocusableInTouchMode() {
        val enabled = focusContext().isTv()
        binding.configItem.isFocusableInTouchMode = enabled
        binding.configEdit.isFocusableInTouchMode = enabled
        binding.configGroupCheckbox.isFocusableInTouchMode = enabled
    }

    final override fun bindDPadNavigation() {
        binding.configItem.bindNavigation(
            object : DPadNavigationListener {
                override fun onLeft() = binding.configItem.requestFocus()
                override fun onUp() = this@ConfigViewHolderFocusManager.moveFocusUp()
                override fun onDown() = this@ConfigViewHolderFocusManager.moveFocusDown()
                // The edit control wins when both it and the checkbox are visible. With neither
                // visible, focus stays on the item itself, and each branch returns the result of
                // requestFocus.
                override fun onRight() = when {
                    binding.configEdit.isVisible -> binding.configEdit.requestFocus()
                    binding.configGroupCheckbox.isVisible -> binding.configGroupCheckbox.requestFocus()
                    else -> binding.configItem.requestFocus()
                }
                // Center is not handled: every listener in this method returns false for it.
                override fun onCenter() = false
            }
        )
        binding.configEdit.bindNavigation(
            object : DPadNavigationListener {
                override fun onLeft() = binding.configItem.requestFocus()
                override fun onUp() = this@ConfigViewHolderFocusManager.moveFocusUp()
                override fun onDown() = this@ConfigViewHolderFocusManager.moveFocusDown()
                // Right at the end of the row requests focus on the same view again, so focus does
                // not leave the row.
                override fun onRight() = binding.configEdit.requestFocus()
                override fun onCenter() = false
            }
        )

        binding.configGroupCheckbox.bindNavigation(
            object : DPadNavigationListener {
                override fun onLeft() = binding.configItem.requestFocus()
                override fun onUp() = this@ConfigViewHolderFocusManager.moveFocusUp()
                override fun onDown() = this@ConfigViewHolderFocusManager.moveFocusDown()
                override fun onRight() = binding.configGroupCheckbox.requestFocus()
                override fun onCenter() = false
            }
        )
    }
}
