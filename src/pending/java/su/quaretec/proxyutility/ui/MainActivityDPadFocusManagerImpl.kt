package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.databinding.ActivityMainBinding
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.feature.main.ui.focus.MainActivityDPadFocusManager

class MainActivityDPadFocusManagerImpl(
    private val activity: MainActivity,
    binding: ActivityMainBinding
) : MainActivityDPadFocusManager(binding) {

    /**
     * False when I(0) gives no MainViewHolder or that holder has no focus helper.
     */
    override fun isFirstItemFocused(): Boolean =
        (binding.recyclerView.I(0) as? ConfigGroupRecyclerAdapter.MainViewHolder)?.focusHelper?.isFirstItemFocused()
            ?: false
}
