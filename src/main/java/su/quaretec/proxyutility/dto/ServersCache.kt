/*
 * One cached server entry keyed by guid, whose affiliation and selection change in place.
 */
package su.quaretec.proxyutility.dto

data class ServersCache(
    val guid: String,
    val config: ServerConfig,
    var affiliationInfo: ServerAffiliationInfo?,
    var isSelected: Boolean
)
