package su.quaretec.proxyutility.ui.foundation.dpad

/**
 * D-pad moves out of one view. Each returns whether it took the key; a move left untaken goes to
 * onFocusFallback.
 */
interface DPadNavigationListener {
    fun onUp(): Boolean = false
    fun onDown(): Boolean = false
    fun onLeft(): Boolean = false
    fun onRight(): Boolean = false
    fun onBack(): Boolean = false
    fun onFocusFallback(): Boolean = false
}
