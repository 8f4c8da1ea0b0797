package su.quaretec.proxyutility.util

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.enums.EConfigType

@RunWith(RobolectricTestRunner::class)
class HappConfigManagerTest {
    private val gson = Gson()

    @Before
    fun clear() {
        // Both stores are emptied because loadServers, getServersByGroup and
        // decodeSubscriptions().single() would otherwise also see servers and subscriptions left
        // by earlier tests.
        MmkvManager.serverRawStorage.clearAll()
        MmkvManager.subStorage.clearAll()
    }

    /**
     * Only the outbound bean is serialized, so the assertions compare what Gson emits for the
     * outbound and not the ServerConfig wrapper around it.
     */
    private fun ServerConfig.json(): JsonObject = gson.toJsonTree(outboundBean).asJsonObject
    /**
     * Each key steps one level down, and a JSON array is replaced by its first element. So
     * ("settings", "vnext", "address") reads settings.vnext[0].address. The last node is read as a
     * string, which makes a numeric port 443 compare equal to "443". A missing key fails the test
     * with an exception instead of returning a value.
     */
    private fun JsonObject.at(vararg path: String): String =
        path.fold<String, JsonElement>(this) { node, key -> node.asJsonObject[key].let { if (it.isJsonArray) it.asJsonArray[0] else it } }.asString

    /**
     * NO_WRAP keeps the encoded text on a single line, so it can sit inside a link or a
     * newline-separated batch without extra line breaks splitting it.
     */
    private fun B64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun vlessRealityGrpc() {
        // The fragment is percent-decoded into the remarks, so "My%20server" becomes "My server".
        // The query parameters land in the vnext user and in the stream, gRPC and reality
        // settings.
        val server = HappConfigManager.parseLink(
            "vless://uuid-1@example.com:443?encryption=none&flow=xtls-rprx-vision&security=reality&sni=www.site.org&fp=chrome" +
                "&pbk=KEY&sid=ab&type=grpc&serviceName=svc#My%20server"
        )!!
        val json = server.json()
        assertEquals(EConfigType.VLESS, server.type)
        assertEquals("My server", server.remarks)
        assertEquals("example.com", json.at("settings", "vnext", "address"))
        assertEquals("443", json.at("settings", "vnext", "port"))
        assertEquals("uuid-1", json.at("settings", "vnext", "users", "id"))
        assertEquals("xtls-rprx-vision", json.at("settings", "vnext", "users", "flow"))
        assertEquals("grpc", json.at("streamSettings", "network"))
        assertEquals("svc", json.at("streamSettings", "grpcSettings", "serviceName"))
        assertEquals("KEY", json.at("streamSettings", "realitySettings", "publicKey"))
        assertEquals("www.site.org", json.at("streamSettings", "realitySettings", "serverName"))
    }

    @Test
    fun vmessIsBase64Json() {
        // A vmess link is base64 of a JSON object. Its add, path and sni fields must end up as the
        // vnext address, the ws path and the TLS server name.
        val link = "vmess://" + B64("""{"v":"2","ps":"vm","add":"1.2.3.4","port":"8443","id":"uid","aid":"0","net":"ws","host":"h.org","path":"/ws","tls":"tls","sni":"h.org"}""")
        val json = HappConfigManager.parseLink(link)!!.json()
        assertEquals("vmess", json.at("protocol"))
        assertEquals("1.2.3.4", json.at("settings", "vnext", "address"))
        assertEquals("/ws", json.at("streamSettings", "wsSettings", "path"))
        assertEquals("h.org", json.at("streamSettings", "tlsSettings", "serverName"))
    }

    @Test
    fun trojanDefaultsToTls() {
        // The password is percent-decoded (%40 becomes @) and the bracketed IPv6 host is stored
        // without brackets. With no security parameter in the link, the stream still gets tls.
        val json = HappConfigManager.parseLink("trojan://p%40ss@[2001:db8::1]:443#t")!!.json()
        assertEquals("p@ss", json.at("settings", "servers", "password"))
        assertEquals("2001:db8::1", json.at("settings", "servers", "address"))
        assertEquals("tls", json.at("streamSettings", "security"))
    }

    @Test
    fun shadowsocksBothForms() {
        // SIP002 form: only "method:password" is base64 and the host follows in clear. The legacy
        // form below encodes "method:password@host:port" as a whole. Both must give the same
        // fields.
        val sip002 = HappConfigManager.parseLink("ss://" + B64("aes-256-gcm:secret") + "@ss.org:8388#a")!!.json()
        val legacy = HappConfigManager.parseLink("ss://" + B64("aes-256-gcm:secret@ss.org:8388") + "#a")!!.json()
        for (json in listOf(sip002, legacy)) {
            assertEquals("aes-256-gcm", json.at("settings", "servers", "method"))
            assertEquals("secret", json.at("settings", "servers", "password"))
            assertEquals("8388", json.at("settings", "servers", "port"))
        }
    }

    @Test
    fun socksAndWireguard() {
        val socks = HappConfigManager.parseLink("socks://" + B64("me:pw") + "@10.0.0.1:1080#s")!!.json()
        assertEquals("me", socks.at("settings", "servers", "users", "user"))
        // The private key in the user part is percent-decoded (%2B becomes +), and host and port
        // are joined into the peer endpoint "wg.org:51820".
        val wg = HappConfigManager.parseLink("wireguard://priv%2Bkey@wg.org:51820?publickey=PUB&address=10.0.0.2/32&mtu=1280&reserved=1,2,3#w")!!
        assertEquals(EConfigType.WIREGUARD, wg.type)
        assertEquals("priv+key", wg.json().at("settings", "secretKey"))
        assertEquals("wg.org:51820", wg.json().at("settings", "peers", "endpoint"))
        // Without a publickey parameter the link is refused.
        assertNull(HappConfigManager.parseLink("wireguard://key@wg.org:51820#no-public-key"))
    }

    @Test
    fun badLinksAndUnknownSchemes() {
        // Each of these is refused with null: no port, a port above 65535, a vmess body that is
        // not base64 JSON, and a scheme the parser does not handle.
        assertNull(HappConfigManager.parseLink("vless://uuid@example.com#no port"))
        assertNull(HappConfigManager.parseLink("vless://uuid@example.com:99999"))
        assertNull(HappConfigManager.parseLink("vmess://not-base64-json"))
        assertNull(HappConfigManager.parseLink("hysteria2://pw@example.com:443"))
        // Text with no recognizable link imports nothing.
        assertEquals(0, HappConfigManager.importBatchConfig("hello world", "", true).count)
    }

    @Test
    fun madeLinksReadBackTheSame() {
        // One link for each supported scheme, so every generator that getLink uses is exercised.
        val links = listOf(
            "vless://u@a.org:443?encryption=none&type=ws&path=%2Fp&host=h&security=tls&sni=s&alpn=h2%2Chttp%2F1.1#v",
            "vmess://" + B64("""{"v":"2","ps":"m","add":"b.org","port":"80","id":"i","aid":"0","net":"tcp"}"""),
            "trojan://pw@c.org:443?security=tls&sni=c.org#t",
            "ss://" + B64("chacha20-ietf-poly1305:k") + "@d.org:8388#s",
            "socks://" + B64("u:p") + "@e.org:1080#x",
            "wireguard://sk@f.org:51820?publickey=pk&address=10.0.0.2%2F32&reserved=0%2C0%2C0#w",
        )
        // A newline-joined batch imports all six links as separate servers.
        assertEquals(links.size, HappConfigManager.importBatchConfig(links.joinToString("\n"), "", true).count)
        // Each stored server is turned back into a link with getLink and parsed again. Its remarks
        // and outbound JSON must be unchanged, so link building and link parsing agree field by
        // field.
        for ((guid, server) in MmkvManager.loadServers()) {
            val again = HappConfigManager.parseLink(HappConfigManager.getLink(guid)!!)!!
            assertEquals(server.remarks, again.remarks)
            assertEquals(server.json(), again.json())
        }
    }

    @Test
    fun base64BatchGoesToANewLocalSubscriptionWithItsMeta() {
        // Header lines start with '#'. The title carries a "base64:" prefix before its encoded
        // value. The servers follow as one base64 blob of two links.
        val text = "#profile-title: base64:" + B64("Provider") + "\n#subscription-userinfo: upload=1; download=2; total=30\n" +
            B64("vless://u@a.org:443#one\ntrojan://p@b.org:443#two")
        val result = HappConfigManager.importBatchConfig(text, "", true)
        assertEquals(2, result.count)
        assertEquals("Provider", result.headerMetaParams?.profileTitle)
        assertEquals(30L, result.headerMetaParams?.subscriptionUserInfo?.total)
        // With an empty subscription id the batch goes into a single new subscription marked
        // local. Its servers keep the order of the links.
        val (subId, item) = MmkvManager.decodeSubscriptions().single()
        assertTrue(item.isLocal)
        assertEquals(listOf("one", "two"), MmkvManager.getServersByGroup(subId).values.map { it.remarks })
    }

    @Test
    fun updateReplacesTheSubscriptionsServers() {
        // A subscription "sub" with a URL is stored first, so the import below finds its URL among
        // the lines.
        MmkvManager.saveSubscription(SubscriptionItem(url = "https://sub.example/s"), "sub")
        // This server is in the group before the update and must be gone after it.
        HappConfigManager.importBatchConfig("vless://u@old.org:443#old", "sub", false)
        // The subscription's own URL counts as imported and adds no subscription.
        assertEquals(2, HappConfigManager.importBatchConfig("https://sub.example/s\nvless://u@new.org:443#new", "sub", false).count)
        // The update keeps only the new batch's server in the group.
        assertEquals(listOf("new"), MmkvManager.getServersByGroup("sub").values.map { it.remarks })
        // No second subscription was created from the URL line.
        assertEquals(1, MmkvManager.decodeSubscriptions().size)
    }

    @Test
    fun subscriptionUrlLineAddsASubscription() {
        assertEquals(1, HappConfigManager.importBatchConfig("happ://add/https://sub.example/list", "", true).count)
        assertEquals("https://sub.example/list", MmkvManager.decodeSubscriptions().single().second.url)
    }

    @Test
    fun restrictedAndShareServerStatuses() {
        MmkvManager.saveSubscription(SubscriptionItem(url = "https://sub.example/s"), "sub")
        HappConfigManager.importBatchConfig("vless://u@a.org:443#a", "sub", false)
        // The "sub_restricted" text gives the Restricted(true) status and empties the group's
        // servers.
        val restricted = HappConfigManager.importBatchConfig("sub_restricted", "sub", false)
        assertEquals(HappConfigManager.ImportStatus.Restricted(true), restricted.status)
        assertTrue(MmkvManager.getServersByGroup("sub").isEmpty())
        val info = SocketServerInfo("uid", "127.0.0.1", 5000)
        val share = HappConfigManager.importBatchConfig("happ://send_to_device/" + gson.toJson(info), "", true)
        assertEquals(HappConfigManager.ImportStatus.LaunchShareServer(info), share.status)
    }

    @Test
    fun cryptoLinkWithoutKeysImportsNothing() {
        assertEquals(0, HappConfigManager.importBatchConfig("happ://crypto/" + B64("ciphertext"), "", true).count)
    }

    @Test
    fun customJsonConfigs() {
        val config = """{"remarks":"mine","outbounds":[{"tag":"proxy","protocol":"freedom"}]}"""
        // The array holds two objects, and only one server results: the config with outbounds and
        // remarks, not the log-only object.
        assertEquals(1, HappConfigManager.importBatchConfigBlocking("[$config, {\"log\":{}}]", "", true).count)
        assertEquals("mine", MmkvManager.loadServers().single().second.remarks)
        assertEquals(EConfigType.CUSTOM, MmkvManager.loadServers().single().second.type)
        // Empty text parses to an empty list, not an error.
        assertTrue(HappConfigManager.parseCustomConfigs("").isEmpty())
        // Truncated JSON makes the import count 0, while parseCustomConfigs below lets the
        // JsonSyntaxException escape.
        assertEquals(0, HappConfigManager.importBatchConfigBlocking("{\"outbounds\": [", "", true).count)
        try {
            HappConfigManager.parseCustomConfigs("{\"outbounds\": [")
            // error() throws IllegalStateException, which the catch does not take, so reaching
            // this line fails the test.
            error("bad JSON parsed")
        } catch (e: JsonSyntaxException) {
            // its error
        }
    }
}
