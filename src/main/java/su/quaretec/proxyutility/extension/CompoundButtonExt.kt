/*
 * Treats a button as active only when it is both enabled and clickable, and sets both flags
 * together.
 */
package su.quaretec.proxyutility.extension

import android.widget.CompoundButton

fun CompoundButton.isEnabledAndClickable() = isEnabled && isClickable

fun CompoundButton.setEnabledAndClickable(enabled: Boolean) {
	isEnabled = enabled
	isClickable = enabled
}
