/*
 * Turns a stored server plus the app's settings into an Xray JSON config and reports failure with
 * an empty string. build assembles outbounds first, then inbounds, then the config map, and adds
 * DNS and routing only when a routing profile applies. dns and routing both read the same profile,
 * so its fake DNS flag has to agree across sniffing, DNS servers and the fakedns pool. The two
 * public builders differ only in the custom and VPN flags they pass.
 */
package su.quaretec.proxyutility.util

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.dto.enums.EDnsType
import su.quaretec.proxyutility.dto.enums.FragmentationType

/**
 * Builds the Xray core config of a stored server (Xray's JSON schema): SOCKS and HTTP inbounds
 * (+ tun in VPN mode), the server's outbound tagged "proxy" with the mux and fragment settings,
 * "direct" and "block", and the DNS (fake DNS included) and rules of the active routing profile.
 */
object XRayConfigUtil {
    /**
     * success is false only when the server or its outbound cannot be loaded; json is then empty.
     */
    data class Result(val success: Boolean, val json: String)

    /** custom: run the server's own config as is when it has one. */
    fun getXrayConfig(context: Context, guid: String, custom: Boolean): Result =
        build(guid, custom, (SettingsUtils.getStorage().decodeString("pref_mode") ?: "VPN") == "VPN")

    /** The config a server is tested with: proxy inbounds only. */
    fun buildConfig(context: Context, guid: String): Result = build(guid, false, false)

    /** The server is given by a host name, which can be resolved before the start. */
    fun needsAddressResolve(guid: String): Boolean =
        MmkvManager.decodeServerConfig(guid)?.getProxyOutbound()?.getServerAddress()
            ?.let { !Utils.isIpAddress(it) } ?: false

    private fun build(guid: String, custom: Boolean, vpn: Boolean): Result {
        val server = MmkvManager.decodeServerConfig(guid) ?: return Result(false, "")
        // A custom config skips every setting below, including mux, fragment, inbounds and
        // routing.
        server.customConfig?.takeIf { custom }?.let { return Result(true, it.toJsonString()) }
        val gson = Gson()
        // A server with no proxy outbound fails the build, the same as an unknown guid.
        val proxy = gson.toJsonTree(server.getProxyOutbound() ?: return Result(false, "")).asJsonObject
        proxy.addProperty("tag", "proxy")
        val settings = SettingsUtils.getStorage()
        val outbounds = mutableListOf<Any>(proxy)

        // Gson leaves out null map values by default, so a concurrency outside -1..1024 drops its
        // key. The stored default of -2 is dropped, while 8 is kept.
        if (settings.decodeBool("pref_mux_enabled", false)) {
            proxy.add("mux", gson.toJsonTree(mapOf(
                "enabled" to true,
                "concurrency" to settings.decodeInt("pref_mux_concurency", -2).takeIf { it in -1..1024 },
                "xudpConcurrency" to settings.decodeInt("pref_mux_xudp_concurency", -2).takeIf { it in -1..1024 },
                "xudpProxyUDP443" to (settings.decodeString("pref_mux_xudp_quic") ?: "reject"),
            )))
        }
        // Fragmentation applies only when it is enabled and the type is XRAY; a missing type
        // counts as XRAY.
        if (settings.decodeBool("pref_fragment_enabled", false) &&
            FragmentationType.fromValue(settings.decodeString("pref_fragment_type") ?: "Xray") == FragmentationType.XRAY
        ) {
            // streamSettings and sockopt are created when absent, so any existing socket options
            // on the outbound are kept.
            val stream = proxy.getAsJsonObject("streamSettings") ?: JsonObject().also { proxy.add("streamSettings", it) }
            val sockopt = stream.getAsJsonObject("sockopt") ?: JsonObject().also { stream.add("sockopt", it) }
            // dialerProxy makes the proxy outbound dial through the "fragment" outbound added
            // below.
            sockopt.addProperty("dialerProxy", "fragment")
            outbounds += mapOf("tag" to "fragment", "protocol" to "freedom", "settings" to mapOf("fragment" to mapOf(
                "packets" to (settings.decodeString("pref_fragment_packets") ?: "tlshello"),
                "length" to settings.decodeString("pref_fragment_length"),
                "interval" to settings.decodeString("pref_fragment_interval"),
            )))
        }
        outbounds += mapOf("tag" to "direct", "protocol" to "freedom")
        outbounds += mapOf("tag" to "block", "protocol" to "blackhole")

        // The profile is null when rules are off or when the run is without routing, and that also
        // disables DNS, routing and fake DNS.
        val profile = RouteSettingsRepository.load()?.settings
            ?.takeIf { settings.decodeBool("pref_enable_rules", true) && !settings.decodeBool("pref_run_without_routing", false) }
        val fakeDns = profile?.fakeDnsEnabled == true
        // With sharing on, the SOCKS and HTTP inbounds listen on every interface instead of
        // loopback only.
        val listen = if (settings.decodeBool("pref_proxy_sharing_enabled", false)) "0.0.0.0" else "127.0.0.1"
        // fake DNS answers with pool addresses, which sniffing maps back to their domains
        val sniffing = mapOf("enabled" to true, "destOverride" to listOf("http", "tls") + listOfNotNull("fakedns".takeIf { fakeDns }))
        val inbounds = mutableListOf<Any>(
            mapOf("tag" to "socks", "protocol" to "socks", "listen" to listen, "port" to SettingsUtils.getSocksPort(),
                "settings" to mapOf("auth" to "noauth", "udp" to true), "sniffing" to sniffing),
            mapOf("tag" to "http", "protocol" to "http", "listen" to listen, "port" to SettingsUtils.getLocalProxyPort(), "sniffing" to sniffing),
        )
        // The tun inbound exists only in VPN mode, so test configs from buildConfig carry only the
        // two proxy inbounds.
        if (vpn) inbounds += mapOf("tag" to "tun", "protocol" to "tun", "settings" to mapOf("name" to "xray0", "MTU" to 1500), "sniffing" to sniffing)

        // linkedMapOf keeps insertion order, so the JSON lists the keys in the order they are
        // added.
        val config = linkedMapOf(
            "log" to mapOf("loglevel" to (settings.decodeString("pref_core_loglevel") ?: "warning")),
            "inbounds" to inbounds,
            "outbounds" to outbounds,
            "stats" to emptyMap<String, Any>(),
            "policy" to mapOf("system" to mapOf("statsOutboundUplink" to true, "statsOutboundDownlink" to true)),
        )
        if (profile != null) {
            config["dns"] = dns(profile)
            config["routing"] = routing(profile)
        }
        // The fakedns pool is added only together with a profile, since fakeDns is false without
        // one.
        if (fakeDns) config["fakedns"] = listOf(mapOf("ipPool" to "198.18.0.0/15", "poolSize" to 65535))
        return Result(true, gson.toJson(config))
    }

    private fun dns(profile: RouteSettingsCache.RoutingSettings): Map<String, Any> {
        val hosts = mutableMapOf<String, String>()
        // DoH servers are URLs; with an IP given, their host is pinned to it
        fun server(type: EDnsType, domain: String, ip: String): String = if (type == EDnsType.DOH) {
            // The pin in hosts is added only for a DoH URL with a parseable host and a non-blank
            // IP.
            Uri.parse(domain).host?.takeIf { ip.isNotBlank() }?.let { hosts[it] = ip }
            domain
        } else ip.ifBlank { domain }
        val remote = server(profile.remoteDnsType, profile.remoteDnsDomain, profile.remoteDnsIp)
        val domestic = mapOf(
            "address" to server(profile.domesticDnsType, profile.domesticDnsDomain, profile.domesticDnsIp),
            "domains" to profile.directDomainRules.ifEmpty { null },
        )
        // The hosts map is filled as a side effect of the server calls, so it is complete by the
        // time it is returned. Fake DNS, when enabled, is queried before remote, and domestic
        // comes last.
        return mapOf("hosts" to hosts, "servers" to listOfNotNull("fakedns".takeIf { profile.fakeDnsEnabled }, remote, domestic))
    }

    /** Block rules first, then direct, then proxy; what no rule takes goes direct unless the profile proxies all. */
    private fun routing(profile: RouteSettingsCache.RoutingSettings): Map<String, Any?> {
        val rules = mutableListOf<Map<String, Any>>()
        for ((tag, ips, domains) in listOf(
            Triple("block", profile.blockIpRules, profile.blockDomainRules),
            Triple("direct", profile.directIpRules, profile.directDomainRules),
            Triple("proxy", profile.proxyIpRules, profile.proxyDomainRules),
        )) {
            // For each tag the domain rule comes before the IP rule.
            if (domains.isNotEmpty()) rules += mapOf("type" to "field", "outboundTag" to tag, "domain" to domains)
            if (ips.isNotEmpty()) rules += mapOf("type" to "field", "outboundTag" to tag, "ip" to ips)
        }
        // This catch-all sends remaining TCP and UDP direct. Without it, unmatched traffic goes to
        // the first outbound, which is "proxy".
        if (!profile.proxyGlobal) rules += mapOf("type" to "field", "outboundTag" to "direct", "network" to "tcp,udp")
        // A blank strategy becomes null and is left out of the JSON.
        return mapOf("domainStrategy" to profile.domainStrategy.ifBlank { null }, "rules" to rules)
    }
}
