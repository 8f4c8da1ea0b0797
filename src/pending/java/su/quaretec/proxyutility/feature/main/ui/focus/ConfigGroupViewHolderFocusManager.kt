/*
 * Runs D-pad focus inside one config group list item over five controls in a fixed order:
 * expand/collapse, refresh, ping, more, checkbox. moveDown moves forward through that order and
 * moveLeft moves backward, each skipping hidden controls and keeping focus in place when nothing
 * visible remains. From any control, moveUp and moveNext leave the item through the subclass's
 * exitUp and exitDown. onBack always returns false, so back is not consumed here. Visibility is
 * checked when the key arrives, not when bindDPadNavigation runs.
 */
package su.quaretec.proxyutility.feature.main.ui.focus

import androidx.core.view.isVisible
import su.quaretec.proxyutility.databinding.ItemRecyclerConfigGroupBinding
import su.quaretec.proxyutility.extension.isTouchMode
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingViewHolderFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.dpadContext
import su.quaretec.proxyutility.ui.foundation.dpad.setDPadNavigationListener

/**
 * Subclasses decide where focus goes when it leaves the item; this class only handles movement
 * between the item's own controls.
 */
abstract class ConfigGroupViewHolderFocusManager(
    val binding: ItemRecyclerConfigGroupBinding
) : DPadBindingViewHolderFocusManager<ItemRecyclerConfigGroupBinding> {

    override val bindingRef: ItemRecyclerConfigGroupBinding
        get() = binding

    /**
     * One flag from isTouchMode is applied to all five controls so they behave alike.
     */
    override fun updateFocusableInTouchMode() {
        val focusInTouchMode = isTouchMode(dpadContext)
        binding.configGroupExpandCollapse.isFocusableInTouchMode = focusInTouchMode
        binding.configGroupRefresh.isFocusableInTouchMode = focusInTouchMode
        binding.configGroupPing.isFocusableInTouchMode = focusInTouchMode
        binding.configGroupMore.isFocusableInTouchMode = focusInTouchMode
        binding.configGroupCheckbox.isFocusableInTouchMode = focusInTouchMode
    }

    override fun bindDPadNavigation() {
        // As the first control, down tries refresh, ping, more, then checkbox. For example, with
        // refresh and ping hidden and more shown, focus goes to more; if all four are hidden, it
        // stays on expand/collapse.
        binding.configGroupExpandCollapse.setDPadNavigationListener(object : DPadNavigationListener {
            override fun moveUp() = exitUp()
            // Returning false reports the back key as not handled, for this and every other
            // control in the item.
            override fun onBack() = false
            override fun moveDown() = when {
                binding.configGroupRefresh.isVisible -> binding.configGroupRefresh.requestFocus()
                binding.configGroupPing.isVisible -> binding.configGroupPing.requestFocus()
                binding.configGroupMore.isVisible -> binding.configGroupMore.requestFocus()
                binding.configGroupCheckbox.isVisible -> binding.configGroupCheckbox.requestFocus()
                else -> binding.configGroupExpandCollapse.requestFocus()
            }

            // Nothing precedes the first control, so left keeps focus on it.
            override fun moveLeft() = binding.configGroupExpandCollapse.requestFocus()
            // moveNext always leaves the item, never stepping to the next control, since moveDown
            // already does that.
            override fun moveNext() = exitDown()
        })
        binding.configGroupRefresh.setDPadNavigationListener(object : DPadNavigationListener {
            override fun moveUp() = exitUp()
            override fun onBack() = false
            override fun moveDown() = when {
                binding.configGroupPing.isVisible -> binding.configGroupPing.requestFocus()
                binding.configGroupMore.isVisible -> binding.configGroupMore.requestFocus()
                binding.configGroupCheckbox.isVisible -> binding.configGroupCheckbox.requestFocus()
                else -> binding.configGroupRefresh.requestFocus()
            }

            // Only expand/collapse lies before refresh; if it is hidden, focus stays on refresh.
            override fun moveLeft() = when {
                binding.configGroupExpandCollapse.isVisible -> binding.configGroupExpandCollapse.requestFocus()
                else -> binding.configGroupRefresh.requestFocus()
            }

            override fun moveNext() = exitDown()
        })
        binding.configGroupPing.setDPadNavigationListener(object : DPadNavigationListener {
            override fun moveUp() = exitUp()
            override fun onBack() = false
            override fun moveDown() = when {
                binding.configGroupMore.isVisible -> binding.configGroupMore.requestFocus()
                binding.configGroupCheckbox.isVisible -> binding.configGroupCheckbox.requestFocus()
                else -> binding.configGroupPing.requestFocus()
            }

            // For example, with refresh hidden, left from ping skips to expand/collapse if that is
            // visible.
            override fun moveLeft() = when {
                binding.configGroupRefresh.isVisible -> binding.configGroupRefresh.requestFocus()
                binding.configGroupExpandCollapse.isVisible -> binding.configGroupExpandCollapse.requestFocus()
                else -> binding.configGroupPing.requestFocus()
            }

            override fun moveNext() = exitDown()
        })
        // The checkbox follows more and ends the chain, so moveDown from the checkbox stays put.
        binding.configGroupMore.setDPadNavigationListener(object : DPadNavigationListener {
            override fun moveUp() = exitUp()
            override fun onBack() = false
            override fun moveDown() = when {
                binding.configGroupCheckbox.isVisible -> binding.configGroupCheckbox.requestFocus()
                else -> binding.configGroupMore.requestFocus()
            }
            // Checks ping, refresh, then expand/collapse, so left lands on the nearest visible
            // control before more.
            override fun moveLeft() = when {
                binding.configGroupPing.isVisible -> binding.configGroupPing.requestFocus()
                binding.configGroupRefresh.isVisible -> binding.configGroupRefresh.requestFocus()
                binding.configGroupExpandCollapse.isVisible -> binding.configGroupExpandCollapse.requestFocus()
                else -> binding.configGroupMore.requestFocus()
            }

            override fun moveNext() = exitDown()
        })
        binding.configGroupCheckbox.setDPadNavigationListener(object : DPadNavigationListener {
            override fun moveUp() = exitUp()
            override fun onBack() = false
            override fun moveDown() = binding.configGroupCheckbox.requestFocus()
            // Left from the checkbox walks back over all four earlier controls and stays put only
            // if every one is hidden.
            override fun moveLeft() = when {
                binding.configGroupMore.isVisible -> binding.configGroupMore.requestFocus()
                binding.configGroupPing.isVisible -> binding.configGroupPing.requestFocus()
                binding.configGroupRefresh.isVisible -> binding.configGroupRefresh.requestFocus()
                binding.configGroupExpandCollapse.isVisible -> binding.configGroupExpandCollapse.requestFocus()
                else -> binding.configGroupCheckbox.requestFocus()
            }

            override fun moveNext() = exitDown()
        })
    }

    // Moving focus out of the item to the neighbouring rows is left to the holder.
    abstract fun exitUp(): Boolean

    /**
     * The Boolean it returns is passed back as moveNext's result, in the same way as exitUp for
     * moveUp.
     */
    abstract fun exitDown(): Boolean

    /**
     * Targets expand/collapse without checking visibility and returns whether that view actually
     * took focus.
     */
    fun requestDefaultFocus(): Boolean {
        return binding.configGroupExpandCollapse.requestFocus()
    }
}
