/*
 * Wraps a provider id string, which only value() exposes.
 */
package su.quaretec.proxyutility.dto

data class ProviderId(private val id: String) {
    fun value(): String = id
}
