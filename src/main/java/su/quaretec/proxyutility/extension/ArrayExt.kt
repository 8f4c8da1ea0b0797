/*
 * Array lookup giving the first index equal to a value, or null instead of -1.
 */
package su.quaretec.proxyutility.extension

fun Array<out Any?>.indexOfOrNull(value: Any?): Int? =
	indexOf(value).takeIf { it != -1 }
