package su.quaretec.proxyutility.feature.main.ui.focus

import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.ItemRecyclerConfigGroupBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingViewHolderFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

// DPad focus handling for a config group item: the header buttons row and the meta info icons row below it.
abstract class ConfigGroupViewHolderDPadFocusManager(
    val binding: ItemRecyclerConfigGroupBinding
) : DPadBindingViewHolderFocusManager<ItemRecyclerConfigGroupBinding> {

    override fun onFocusEnter() {
        // All seven views are focusable in touch mode only while the root context is a
        // TV. Otherwise all seven are set to false, so a touch does not give them focus.
        val focusableInTouchMode = rootContext.isTv()
        binding.configGroupExpandCollapse.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupRefresh.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupPing.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupMore.isFocusableInTouchMode = focusableInTouchMode
        binding.configGroupCheckbox.isFocusableInTouchMode = focusableInTouchMode
        binding.iconWebPage.isFocusableInTouchMode = focusableInTouchMode
        binding.iconLink.isFocusableInTouchMode = focusableInTouchMode
    }

    /**
     * Header row order, as Right walks it, is expand_collapse, refresh, ping, more, checkbox. Right
     * goes to the next visible button after the current one. Left walks the other way,
     * to the nearest visible button before it. When nothing qualifies, each listener asks for
     * focus on its own view, so focus stays where it is.
     */
    override fun onFocusExit() {
        // expand_collapse
        binding.configGroupExpandCollapse.setNavigationListener(object : DPadNavigationListener {
            // Next visible button of the header row, else stay
            override fun onRight(): Boolean {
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
            // Up from a header button moves to the previous list item rather than within this
            // item. The result of focusPrevious is returned unchanged.
            override fun onUp(): Boolean {
                return focusPrevious()
            }
            // Back is not consumed here, so it falls through to default handling.
            override fun onBack(): Boolean = false
            // Icons row if shown, else the next item
            override fun onDown(): Boolean {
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
            override fun onFocusFallback(): Boolean = false
            override fun onLeft(): Boolean {
                return binding.configGroupExpandCollapse.requestFocus()
            }
        })

        // refresh
        binding.configGroupRefresh.setNavigationListener(object : DPadNavigationListener {
            override fun onRight(): Boolean {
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
            override fun onUp(): Boolean {
                return focusPrevious()
            }
            override fun onBack(): Boolean = false
            override fun onDown(): Boolean {
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun onFocusFallback(): Boolean = false
            override fun onLeft(): Boolean {
                // Left from refresh is the visible button before it, expand_collapse. If that is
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
            override fun onRight(): Boolean {
                return if (binding.configGroupMore.isVisible) {
                    binding.configGroupMore.requestFocus()
                } else if (binding.configGroupCheckbox.isVisible) {
                    binding.configGroupCheckbox.requestFocus()
                } else {
                    binding.configGroupPing.requestFocus()
                }
            }
            override fun onUp(): Boolean {
                return focusPrevious()
            }
            override fun onBack(): Boolean = false
            override fun onDown(): Boolean {
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun onFocusFallback(): Boolean = false
            override fun onLeft(): Boolean {
                // Tries refresh first, then expand_collapse, so Left goes to the nearest visible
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
            override fun onRight(): Boolean {
                return if (binding.configGroupCheckbox.isVisible) {
                    binding.configGroupCheckbox.requestFocus()
                } else {
                    binding.configGroupMore.requestFocus()
                }
            }
            override fun onUp(): Boolean {
                return focusPrevious()
            }
            override fun onBack(): Boolean = false
            override fun onDown(): Boolean {
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun onFocusFallback(): Boolean = false
            override fun onLeft(): Boolean {
                // Left from more skips nothing before it: ping, then refresh, then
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
            override fun onRight(): Boolean {
                return binding.configGroupCheckbox.requestFocus()
            }
            override fun onUp(): Boolean {
                return focusPrevious()
            }
            override fun onBack(): Boolean = false
            override fun onDown(): Boolean {
                return if (hasIconWebPageVisible()) {
                    binding.iconWebPage.requestFocus()
                } else if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    focusNext()
                }
            }
            override fun onFocusFallback(): Boolean = false
            override fun onLeft(): Boolean {
                // Left from checkbox tries more first, then ping, refresh and expand_collapse.
                return if (binding.configGroupMore.isVisible) {
                    binding.configGroupMore.requestFocus()
                } else if (binding.configGroupPing.isVisible) {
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
            // Icons row order is web page, then link. Right from web page moves to link only
            // while link counts as shown.
            override fun onRight(): Boolean {
                return if (hasIconLinkVisible()) {
                    binding.iconLink.requestFocus()
                } else {
                    binding.iconWebPage.requestFocus()
                }
            }
            // Back to the header row
            override fun onUp(): Boolean {
                // Up from either icon always targets expand_collapse, whichever header button
                // focus came down from.
                return binding.configGroupExpandCollapse.requestFocus()
            }
            override fun onBack(): Boolean = false
            // Icons are the bottom row of the item, so Down always leaves to the next list item.
            override fun onDown(): Boolean {
                return focusNext()
            }
            override fun onFocusFallback(): Boolean = false
            override fun onLeft(): Boolean {
                return binding.iconWebPage.requestFocus()
            }
        })

        // icon_link
        binding.iconLink.setNavigationListener(object : DPadNavigationListener {
            override fun onRight(): Boolean {
                return binding.iconLink.requestFocus()
            }
            // Back to the header row
            override fun onUp(): Boolean {
                return binding.configGroupExpandCollapse.requestFocus()
            }
            override fun onBack(): Boolean = false
            override fun onDown(): Boolean {
                return focusNext()
            }
            override fun onFocusFallback(): Boolean = false
            override fun onLeft(): Boolean {
                // Left from link goes to web page when it is shown, the same rule Down uses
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
     * The same binding this class navigates.
     */
    override fun getBinding(): ViewBinding = binding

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

    // First shown header button, as Right walks the row; a server row enters its card with it.
    fun focusFirstAvailable(): Boolean =
        listOf(binding.configGroupExpandCollapse, binding.configGroupRefresh, binding.configGroupPing, binding.configGroupMore)
            .firstOrNull { it.isVisible }?.requestFocus() ?: binding.configGroupCheckbox.requestFocus()

    // Moves focus to the next item of the list; supplied by the view holder.
    abstract fun focusNext(): Boolean

    // Moves focus to the previous item of the list; supplied by the view holder.
    abstract fun focusPrevious(): Boolean
}
