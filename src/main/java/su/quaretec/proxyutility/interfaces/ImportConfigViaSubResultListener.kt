/*
 * Functional interface whose one no-argument callback carries no data, so a plain lambda fits.
 */
package su.quaretec.proxyutility.interfaces

fun interface ImportConfigViaSubResultListener {
    fun onResult()
}
