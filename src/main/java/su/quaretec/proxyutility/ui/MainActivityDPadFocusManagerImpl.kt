package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.databinding.ActivityMainBinding
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.feature.main.ui.focus.MainActivityDPadFocusManager

class MainActivityDPadFocusManagerImpl(
    val mainActivity: MainActivity,
    binding: ActivityMainBinding
) : MainActivityDPadFocusManager(binding) {

    /**
     * False when the first position gives no MainViewHolder; else whether its expand button holds
     * the focus.
     */
    override fun isFirstItemFocused(): Boolean =
        (binding.rvConfigGroups.findViewHolderForAdapterPosition(0) as? ConfigGroupRecyclerAdapter.MainViewHolder)?.binding?.configGroupExpandCollapse?.isFocused
            ?: false

    /** The list takes focus on the first group's expand button. */
    override fun focusList(): Boolean =
        (binding.rvConfigGroups.findViewHolderForAdapterPosition(0) as? ConfigGroupRecyclerAdapter.MainViewHolder)?.focusManager?.requestExpandCollapseFocus()
            ?: false
}
