/*
 * One ping type option: its name and whether it is the active one.
 */
package su.quaretec.proxyutility.dto

data class PingTypeData(val name: String, val isActive: Boolean)
