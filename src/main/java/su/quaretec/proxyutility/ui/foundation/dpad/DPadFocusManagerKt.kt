/*
 * Refreshes focus state by calling onFocusEnter and then onFocusExit, in that order.
 */
@file:JvmName("DPadFocusManagerKt")

package su.quaretec.proxyutility.ui.foundation.dpad

inline fun DPadBindingFocusManager<*>.refreshFocus() {
    onFocusEnter()
    onFocusExit()
}
