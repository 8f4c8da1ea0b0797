/*
 * Holds a country, a locale, a string list and an integer for kotlinx serialization.
 */
package su.quaretec.proxyutility.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names, except workDnsServer, which is written as
 * work_dns_server.
 */
@Serializable
data class DnsttServersStatisticsRequest(
    val country: String,
    val locale: String,
    val list: List<String>,
    @SerialName("work_dns_server") val workDnsServer: Int,
)
