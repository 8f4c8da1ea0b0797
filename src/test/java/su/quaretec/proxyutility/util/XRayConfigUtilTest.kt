/*
 * Builds Xray JSON configs with getXrayConfig and buildConfig and checks their sections. Before
 * each test, settings and server storage are cleared and a VLESS server is stored under "link",
 * which config() reads by default. Settings keys switch the mode, the routing profile, fragment,
 * mux and fake DNS. The assertions read outbounds and inbounds in array order.
 */
package su.quaretec.proxyutility.util

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.XRayConfig
import su.quaretec.proxyutility.dto.XRayConfig.OutboundBean
import su.quaretec.proxyutility.dto.enums.EConfigType

@RunWith(RobolectricTestRunner::class)
class XRayConfigUtilTest {
    /**
     * The getter reads MmkvManager's storage on every access instead of keeping one reference.
     */
    private val settings get() = MmkvManager.settingsStorage

    @Before
    fun clear() {
        settings.clearAll()
        MmkvManager.serverRawStorage.clearAll()
        MmkvManager.encodeServerConfig("link", shareLinkServer("example.com"))
    }

    /**
     * The build must report success before its json string is parsed. The custom flag is passed
     * through unchanged.
     */
    private fun config(guid: String = "link", custom: Boolean = false): JsonObject =
        XRayConfigUtil.getXrayConfig(HappApplication.instance, guid, custom).let {
            assertTrue(it.success)
            JsonParser.parseString(it.json).asJsonObject
        }

    /**
     * Tags come back in array order. An entry without a tag fails the test.
     */
    private fun JsonObject.tags(section: String) = getAsJsonArray(section).map { it.asJsonObject["tag"].asString }

    private fun JsonObject.proxy() = getAsJsonArray("outbounds")[0].asJsonObject

    @Test
    fun shareLinkServerInVpnAndProxyMode() {
        val vpn = config()
        // Without pref_mode the VPN layout applies: a tun inbound beside socks and http, with the
        // proxy outbound first.
        assertEquals(listOf("proxy", "direct", "block"), vpn.tags("outbounds"))
        assertEquals("example.com", vpn.proxy()["settings"].asJsonObject["vnext"].asJsonArray[0].asJsonObject["address"].asString)
        assertEquals(listOf("socks", "http", "tun"), vpn.tags("inbounds"))
        assertEquals("127.0.0.1", vpn.getAsJsonArray("inbounds")[0].asJsonObject["listen"].asString)

        settings.encode("pref_mode", "Proxy")
        // Proxy mode drops the tun inbound.
        assertEquals(listOf("socks", "http"), config().tags("inbounds"))
        // tests run without the VPN interface either way
        assertEquals(listOf("socks", "http"), JsonParser.parseString(XRayConfigUtil.buildConfig(HappApplication.instance, "link").json).asJsonObject.tags("inbounds"))
    }

    @Test
    fun customConfigRunsAsIsOnlyWhenAsked() {
        val custom = Gson().fromJson(
            """{"outbounds":[{"tag":"proxy","protocol":"trojan","settings":{"servers":[{"address":"custom.example","port":443}]}}],"routing":{"rules":[]}}""",
            XRayConfig::class.java
        )
        // A CUSTOM server carries a whole XRayConfig instead of a share-link outbound.
        MmkvManager.encodeServerConfig("custom", ServerConfig(EConfigType.CUSTOM, customConfig = custom))
        // With custom set to true, the stored config is returned exactly as its own toJsonString.
        assertEquals(custom.toJsonString(), XRayConfigUtil.getXrayConfig(HappApplication.instance, "custom", true).json)
        // With custom set to false, the stored config's proxy outbound is used and the usual
        // inbounds are built around it.
        val built = config("custom", custom = false)
        assertEquals("trojan", built.proxy()["protocol"].asString)
        assertEquals(listOf("socks", "http", "tun"), built.tags("inbounds"))
        // An unknown guid yields a result with success false.
        assertFalse(XRayConfigUtil.getXrayConfig(HappApplication.instance, "missing", false).success)
    }

    @Test
    fun routingProfileUnlessRunWithoutRouting() {
        val profile = RouteSettingsCache("work", RouteSettingsCache.RoutingSettings(
            remoteDnsDomain = "https://dns.example/dns-query", remoteDnsIp = "192.0.2.53",
            proxyDomainRules = mutableListOf("domain:example.org"), blockIpRules = mutableListOf("geoip:private"),
        ))
        // The profile is stored as JSON under pref_routing_profile and read from there when the
        // config is built.
        settings.encode("pref_routing_profile", Gson().toJson(profile))
        val withRouting = config()
        val rules = withRouting["routing"].asJsonObject.getAsJsonArray("rules").map { it.asJsonObject }
        // Rules come in the order block, proxy, direct. The last rule matches both tcp and udp and
        // sends that traffic direct.
        assertEquals(listOf("block", "proxy", "direct"), rules.map { it["outboundTag"].asString })
        assertEquals("domain:example.org", rules[1]["domain"].asJsonArray[0].asString)
        assertEquals("tcp,udp", rules[2]["network"].asString)
        val dns = withRouting["dns"].asJsonObject
        assertEquals("https://dns.example/dns-query", dns.getAsJsonArray("servers")[0].asString)
        // The DoH host name is pinned to the remote DNS IP in the hosts section.
        assertEquals("192.0.2.53", dns["hosts"].asJsonObject["dns.example"].asString)

        // Running without routing leaves out both the routing and dns sections.
        settings.encode("pref_run_without_routing", true)
        val without = config()
        assertNull(without["routing"])
        assertNull(without["dns"])
    }

    @Test
    fun fakeDnsOfTheActiveProfile() {
        val repository = HappApplication.instance.routeSettingsRepository
        // This time the profile is saved and activated through the repository instead of through
        // pref_routing_profile.
        repository.saveProfile(RouteSettingsCache("work", RouteSettingsCache.RoutingSettings(fakeDnsEnabled = true)))
        repository.setActiveProfile("work")
        val built = config()
        assertEquals("198.18.0.0/15", built.getAsJsonArray("fakedns")[0].asJsonObject["ipPool"].asString)
        assertEquals("fakedns", built["dns"].asJsonObject.getAsJsonArray("servers")[0].asString)
        assertTrue(built.getAsJsonArray("inbounds").all { "fakedns" in it.asJsonObject["sniffing"].toString() })
    }

    @Test
    fun fragmentAndMuxSettings() {
        settings.encode("pref_fragment_enabled", true)
        settings.encode("pref_fragment_length", "100-200")
        settings.encode("pref_mux_enabled", true)
        settings.encode("pref_mux_concurency", 8)
        val built = config()
        // The fragment outbound is placed right after proxy.
        assertEquals(listOf("proxy", "fragment", "direct", "block"), built.tags("outbounds"))
        val fragment = built.getAsJsonArray("outbounds")[1].asJsonObject["settings"].asJsonObject["fragment"].asJsonObject
        assertEquals("tlshello", fragment["packets"].asString)
        assertEquals("100-200", fragment["length"].asString)
        // The proxy dials through the fragment outbound by naming it in sockopt.dialerProxy.
        assertEquals("fragment", built.proxy()["streamSettings"].asJsonObject["sockopt"].asJsonObject["dialerProxy"].asString)
        val mux = built.proxy()["mux"].asJsonObject
        // Mux uses the set concurrency of 8, sets no xudpConcurrency and rejects UDP 443.
        assertEquals(8, mux["concurrency"].asInt)
        assertNull(mux["xudpConcurrency"])
        assertEquals("reject", mux["xudpProxyUDP443"].asString)

        // the advanced kind is the anti-filter service's, not this config's
        settings.encode("pref_fragment_type", "Advanced")
        // With the Advanced type, the fragment outbound is left out of this config.
        assertEquals(listOf("proxy", "direct", "block"), config().tags("outbounds"))
    }

    @Test
    fun addressResolveOnlyForHostNames() {
        // A host name needs address resolution, while an IP literal does not.
        assertTrue(XRayConfigUtil.needsAddressResolve("link"))
        MmkvManager.encodeServerConfig("ip", shareLinkServer("192.0.2.10"))
        assertFalse(XRayConfigUtil.needsAddressResolve("ip"))
    }

    companion object {
        /**
         * The server has a single vnext entry on port 443 at the given address, which the tests
         * read back as the proxy address.
         */
        fun shareLinkServer(address: String) = ServerConfig(
            EConfigType.VLESS, "sub1", "Test server",
            OutboundBean(
                "proxy", "vless",
                settings = OutboundBean.OutSettingsBean(vnext = listOf(OutboundBean.OutSettingsBean.VnextBean(address, 443)))
            )
        )
    }
}
