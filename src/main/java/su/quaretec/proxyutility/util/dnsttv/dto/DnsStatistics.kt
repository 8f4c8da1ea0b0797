/*
 * Holds seven DNS-related counters as a serializable value, mapping snake_case JSON keys to Kotlin
 * properties.
 */
package su.quaretec.proxyutility.util.dnsttv.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is a non-null Int without a default, so decoding fails if any key is missing or
 * null.
 */
@Serializable
data class DnsStatistics(
    @SerialName("work_dns_server")
    val workDnsServer: Int,
    @SerialName("provider_check")
    val providerCheck: Int,
    @SerialName("provider_success")
    val providerSuccess: Int,
    @SerialName("install_check")
    val installCheck: Int,
    @SerialName("install_success")
    val installSuccess: Int,
    @SerialName("remotepush_check")
    val remotePushCheck: Int,
    @SerialName("remotepush_success")
    val remotePushSuccess: Int
)
