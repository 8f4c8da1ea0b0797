package su.quaretec.proxyutility.feature.main.ui.focus

import android.view.View
import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.ItemRecyclerConfigGroupBinding
import su.quaretec.proxyutility.extension.isNightMode
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingViewHolderFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

// DPad focus handling for a config group item: the header buttons row and the meta info icons row below it.
abstract class ConfigGroupViewHolderDPadFocusManager(
    val binding: ItemRecyclerConfigGroupBinding
) : DPadBindingViewHolderFocusManager<ItemRecyclerConfigGroupBinding> {

    override fun onFocusEnter() {
        // All seven views are focusable in touch mode only while the root context is in night
        // mode. Otherwise all seven are set to false, so a touch does not give them focus.
        val focusableInTouchMode = rootContext.isNightMode()
        binding.configGroupExpandCollapse.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupRefresh.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupPing.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupMore.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupCheckbox.isFocusableInTouchMode = focusableInTouchMode
        binding.iconWebPage.isFocusableInTouchMode = focusableInTouchMode
        binding.iconLink.isFocusableInTouchMode = focusableInTouchMode
    }

    /**
     * Header row order, as Up walks it, is expand_collapse, refresh, ping, more, checkbox. Up goes
     * to the next visible button after the current one. requestDefaultFocus walks the other way,
     * to the nearest visible button before it. When nothing qualifies, each listener asks for
     * focus on its own view, so focus stays where it is.
     */
    override fun bindDPadNavigation() {
        // expand_collapse
        binding.configGroupExpandCollapse.setNavigationListener(object : DPadNavigationListener {
            // Next visible button of the header row, else stay
            override fun requestUpFocus(): Boolean {
                return if (binding.configGroupRefresh.isVisible) {
                    binding.configGroupRefresh.requestFocus()
                } else if (binding.configGroupPing.isVisible) {
                    binding.configGroupPing.requestFocus()
                } else if (binding.configGroupMore.isVisible) {
                    binding.configGroupMore.requestFocus()
                } else if (binding.configGroupCheckbox.isVisible) {
                    binding.configGroupCheckbox.requestFocus()
                } else {
                    binding.configGroupExpandCollapse.requestFocus()
                }
            }
            // Back from a header button moves to the previous list item rather than within this
            // item. The result of focusPrevious is returned unchanged.
            override fun isAdapterHandlingBack(): Boolean {
                return focusPrevious()
            }
            // Left and Right are not consumed here, so they fall through to default handling.
            override fun consumeLeft(): Boolean = false
            // Icons row if shown, else the next item
            override fun requestDownFocus(): Boolean {
                // Web page comes before link, so Down always lands on the leftmost shown icon.
                // When neither icon is shown, Down leaves this item.
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun consumeRight(): Boolean = false
            override fun requestDefaultFocus(): Boolean {
                return binding.configGroupExpandCollapse.requestFocus()
            }
        })

        // refresh
        binding.configGroupRefresh.setNavigationListener(object : DPadNavigationListener {
            override fun requestUpFocus(): Boolean {
                return if (binding.configGroupPing.isVisible) {
                    binding.configGroupPing.requestFocus()
                } else if (binding.configGroupMore.isVisible) {
                    binding.configGroupMore.requestFocus()
                } else if (binding.configGroupCheckbox.isVisible) {
                    binding.configGroupCheckbox.requestFocus()
                } else {
                    binding.configGroupRefresh.requestFocus()
                }
            }
            override fun isAdapterHandlingBack(): Boolean {
                return focusPrevious()
            }
            override fun consumeLeft(): Boolean = false
            override fun requestDownFocus(): Boolean {
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun consumeRight(): Boolean = false
            override fun requestDefaultFocus(): Boolean {
                // Default for refresh is the visible button before it, expand_collapse. If that is
                // hidden, refresh keeps focus.
                return if (binding.configGroupExpandCollapse.isVisible) {
                    binding.configGroupExpandCollapse.requestFocus()
                } else {
                    binding.configGroupRefresh.requestFocus()
                }
            }
        })

        // ping
        binding.configGroupPing.setNavigationListener(object : DPadNavigationListener {
            override fun requestUpFocus(): Boolean {
                return if (binding.configGroupMore.isVisible) {
                    binding.configGroupMore.requestFocus()
                } else if (binding.configGroupCheckbox.isVisible) {
                    binding.configGroupCheckbox.requestFocus()
                } else {
                    binding.configGroupPing.requestFocus()
                }
            }
            override fun isAdapterHandlingBack(): Boolean {
                return focusPrevious()
            }
            override fun consumeLeft(): Boolean = false
            // Only the icons' own visibility is checked here
            override fun requestDownFocus(): Boolean {
                return if (binding.iconWebPage.visibility == View.VISIBLE) {
                    binding.iconWebPage.requestFocus()
                } else if (binding.iconLink.visibility == View.VISIBLE) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun consumeRight(): Boolean = false
            override fun requestDefaultFocus(): Boolean {
                // Tries refresh first, then expand_collapse, so the default is the nearest visible
                // button before ping.
                return if (binding.configGroupRefresh.isVisible) {
                    binding.configGroupRefresh.requestFocus()
                } else if (binding.configGroupExpandCollapse.isVisible) {
                    binding.configGroupExpandCollapse.requestFocus()
                } else {
                    binding.configGroupPing.requestFocus()
                }
            }
        })

        // more
        binding.configGroupMore.setNavigationListener(object : DPadNavigationListener {
            // Up from more never reaches checkbox. Only the chains starting at expand_collapse,
            // refresh or ping can land on it.
            override fun requestUpFocus(): Boolean {
                return binding.configGroupMore.requestFocus()
            }
            override fun isAdapterHandlingBack(): Boolean {
                return focusPrevious()
            }
            override fun consumeLeft(): Boolean = false
            override fun requestDownFocus(): Boolean {
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun consumeRight(): Boolean = false
            override fun requestDefaultFocus(): Boolean {
                // Default from more skips nothing before it: ping, then refresh, then
                // expand_collapse.
                return if (binding.configGroupPing.isVisible) {
                    binding.configGroupPing.requestFocus()
                } else if (binding.configGroupRefresh.isVisible) {
                    binding.configGroupRefresh.requestFocus()
                } else if (binding.configGroupExpandCollapse.isVisible) {
                    binding.configGroupExpandCollapse.requestFocus()
                } else {
                    binding.configGroupMore.requestFocus()
                }
            }
        })

        // checkbox
        binding.configGroupCheckbox.setNavigationListener(object : DPadNavigationListener {
            override fun requestUpFocus(): Boolean {
                return binding.configGroupCheckbox.requestFocus()
            }
            override fun isAdapterHandlingBack(): Boolean {
                return focusPrevious()
            }
            override fun consumeLeft(): Boolean = false
            override fun requestDownFocus(): Boolean {
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun consumeRight(): Boolean = false
            override fun requestDefaultFocus(): Boolean {
                // Default from checkbox passes over more and tries ping first.
                return if (binding.configGroupPing.isVisible) {
                    binding.configGroupPing.requestFocus()
                } else if (binding.configGroupRefresh.isVisible) {
                    binding.configGroupRefresh.requestFocus()
                } else if (binding.configGroupExpandCollapse.isVisible) {
                    binding.configGroupExpandCollapse.requestFocus()
                } else {
                    binding.configGroupCheckbox.requestFocus()
                }
            }
        })

        // icon_web_page
        binding.iconWebPage.setNavigationListener(object : DPadNavigationListener {
            // Icons row order is web page, then link. Up from web page moves right to link only
            // while link counts as shown.
            override fun requestUpFocus(): Boolean {
                return if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    binding.iconWebPage.requestFocus()
                }
            }
            // Back to the header row
            override fun isAdapterHandlingBack(): Boolean {
                // Back from either icon always targets expand_collapse, whichever header button
                // focus came down from.
                return binding.configGroupExpandCollapse.requestFocus()
            }
            override fun consumeLeft(): Boolean = false
            // Icons are the bottom row of the item, so Down always leaves to the next list item.
            override fun requestDownFocus(): Boolean {
                return focusNext()
            }
            override fun consumeRight(): Boolean = false
            override fun requestDefaultFocus(): Boolean {
                return binding.iconWebPage.requestFocus()
            }
        })

        // icon_link
        binding.iconLink.setNavigationListener(object : DPadNavigationListener {
            override fun requestUpFocus(): Boolean {
                return binding.iconLink.requestFocus()
            }
            // Back to the header row
            override fun isAdapterHandlingBack(): Boolean {
                return binding.configGroupExpandCollapse.requestFocus()
            }
            override fun consumeLeft(): Boolean = false
            override fun requestDownFocus(): Boolean {
                return focusNext()
            }
            override fun consumeRight(): Boolean = false
            override fun requestDefaultFocus(): Boolean {
                // Default from link goes to web page when it is shown, the same rule Down uses
                // from the header.
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else {
                    binding.iconLink.requestFocus()
                }
            }
        })
    }

    /**
     * The visibility manager is given the same binding this class navigates.
     */
    override val bindingForVisibilityManager: ViewBinding
        get() = binding

    /**
     * isVisible checks only the view's own visibility. Both meta-info containers are therefore
     * checked as well, so a visible icon under a hidden container counts as not shown.
     */
    fun hasIconLinkVisible(): Boolean =
        binding.configGroupMetaInfo.isVisible && binding.configGroupMetaInfoLayout.isVisible && binding.iconLink.isVisible

    fun hasIconWebPageVisible(): Boolean =
        binding.configGroupMetaInfo.isVisible && binding.configGroupMetaInfoLayout.isVisible && binding.iconWebPage.isVisible

    /**
     * Entry point for focusing this item from outside. It returns the result of requestFocus,
     * which is false when the button cannot take focus.
     */
    fun requestExpandCollapseFocus(): Boolean =
        binding.configGroupExpandCollapse.requestFocus()

    // Moves focus to the next item of the list; supplied by the view holder.
    abstract fun focusNext(): Boolean

    // Moves focus to the previous item of the list; supplied by the view holder.
    abstract fun focusPrevious(): Boolean
}
