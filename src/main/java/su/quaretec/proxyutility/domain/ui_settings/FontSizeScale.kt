/*
 * Three font size scale steps, with an empty companion object.
 */
package su.quaretec.proxyutility.domain.ui_settings

enum class FontSizeScale {
	SMALL, NORMAL, BIG;

	companion object
}
