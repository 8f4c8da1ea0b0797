/*
 * Turns host names into lists of address strings, either over DNS-over-HTTPS or through the system
 * resolver. createDnsOverHttps reads a stored DoH URL and an optional bootstrap IP. When no IP is
 * stored, it resolves the URL's own host with resolveHostToIP, so those two methods depend on each
 * other. resolveHostsViaDoh builds a fresh resolver on every call. Ordinary failures become null
 * or an empty list, but interruption and cancellation are rethrown so that the calling thread or
 * coroutine still stops.
 */
package su.quaretec.proxyutility.util

import android.net.Uri
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import okhttp3.HttpUrl.Companion.toHttpUrl

object DnsResolverUtil {

    /**
     * Returns null when no DoH domain is stored, when the bootstrap lookup yields nothing, or when
     * any step throws, for example when toHttpUrl rejects the stored URL.
     */
    fun createDnsOverHttps(): DnsOverHttps? {
        return runCatching {
            val dohServer =
                SettingsUtils.getStorage().decodeString("pref_resolve_server_before_start_dns_domain") ?: return null

            val ipDohServer =
                SettingsUtils.getStorage().decodeString("pref_resolve_server_before_start_dns_ip")

            // Without a configured IP the DoH host itself is resolved through the system resolver
            val bootstrapDns = ipDohServer?.let { listOf(InetAddress.getByName(it)) }
                ?: runCatching { Uri.parse(dohServer).host }
                    .onFailure { if (it is InterruptedException || it is CancellationException) throw it }
                    .getOrNull()
                    ?.let { resolveHostToIP(it, false) }?.map { InetAddress.getByName(it) }
                ?: return null

            // The bootstrap addresses let OkHttp reach the DoH server without asking the system
            // resolver for the server's name.
            DnsOverHttps.Builder()
                .client(OkHttpClient())
                .url(dohServer.toHttpUrl())
                .bootstrapDnsHosts(bootstrapDns)
                .build()
        }.onFailure {
            if (it is InterruptedException || it is CancellationException) throw it
        }.getOrNull()
    }

    /**
     * An empty result covers both a missing resolver and a failed lookup, and callers cannot tell
     * the two apart.
     */
    fun resolveHostsViaDoh(host: String): List<String> {
        val doh = createDnsOverHttps() ?: return emptyList()
        return runCatching {
            doh.lookup(host)
        }.onSuccess { addresses ->
            if (Utils.isDevMode()) {
                addresses.mapNotNull { it.hostAddress }.toList().toString()
            }
        }.map { addresses ->
            addresses.mapNotNull { it.hostAddress }.toList()
        }.onFailure {
            if (it is InterruptedException || it is CancellationException) throw it
        }.getOrElse { emptyList() }
    }

    fun resolveHostToIP(host: String, isPreferIpv6: Boolean): ArrayList<String>? {
        return runCatching {
            if (!Utils.isIpAddress(host)) {
                val addrArr = InetAddress.getAllByName(host)
                if (!addrArr.isNullOrEmpty()) {
                    // IPv4 addresses come first unless IPv6 is preferred
                    val resolveServerAddresses =
                        if (isPreferIpv6) addrArr.sortedByDescending { it is Inet6Address }
                        else addrArr.sortedBy { it is Inet6Address }
                    resolveServerAddresses
                        .mapNotNull { it.hostAddress }
                        .toCollection(arrayListOf()).also { list ->
                            if (Utils.isDevMode()) {
                                list.joinToString()
                            }
                        }
                        .toCollection(arrayListOf())
                } else {
                    null
                }
            } else {
                null
            }
        }.onFailure {
            if (it is InterruptedException || it is CancellationException) throw it
            it.toString()
        }.getOrNull()
    }
}
