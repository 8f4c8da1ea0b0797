/*
 * Wraps an install id string, which only value() exposes.
 */
package su.quaretec.proxyutility.dto

data class InstallId(private val id: String) {
    fun value(): String = id
}
