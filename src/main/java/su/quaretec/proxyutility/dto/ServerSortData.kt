/*
 * Pairs a server's name with whether it is activated.
 */
package su.quaretec.proxyutility.dto

data class ServerSortData(val name: String, val isActivated: Boolean)
