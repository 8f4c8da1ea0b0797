/*
 * A contract with two callbacks: one for focus entering the managed views and one for focus
 * leaving them.
 */
package su.quaretec.proxyutility.ui.foundation.dpad

interface DPadFocusManager {
    fun onFocusEnter()
    fun onFocusExit()
}
