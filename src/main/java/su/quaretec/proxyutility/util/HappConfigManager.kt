package su.quaretec.proxyutility.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.domain.UidGenerator
import su.quaretec.proxyutility.domain.parser.BodyMetaParameterParser
import su.quaretec.proxyutility.domain.parser.HeadersMetaParameterParser
import su.quaretec.proxyutility.dto.ImportResult
import su.quaretec.proxyutility.dto.ResultImportProfile
import su.quaretec.proxyutility.dto.ServerConfig
import su.quaretec.proxyutility.dto.SocketServerInfo
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.XRayConfig
import su.quaretec.proxyutility.dto.enums.EConfigType
import su.quaretec.proxyutility.dto.enums.EDeeplinkType
import su.quaretec.proxyutility.util.DeeplinkUtil.stripPrefix
import su.quaretec.proxyutility.util.DeeplinkUtil.toEncryptionMode
import su.quaretec.proxyutility.util.protection.EncryptedSubUrlUtils

/**
 * Imports text into the stores: share links (vless, vmess, trojan, ss, socks, wireguard) become
 * servers, http(s) lines subscriptions, happ:// links what they carry (a routing link its routing
 * profile), and whole Xray JSON configs CUSTOM servers. It also makes the share link and the JSON
 * of a stored server.
 */
object HappConfigManager {
    private val gson = Gson()

    sealed class ImportStatus {
        /**
         * The subscription may not be imported and its servers are removed; showDialog when the
         * provider has just answered so.
         */
        data class Restricted(val showDialog: Boolean) : ImportStatus()

        /**
         * A TV's send-to-device link: the phone is to send its subscriptions to that TV.
         */
        data class LaunchShareServer(val serverInfo: SocketServerInfo) : ImportStatus()

        /**
         * A routing profile link, imported into the routing profiles; result is null when the
         * link held no profile.
         */
        data class RoutingProfile(val result: ResultImportProfile?) : ImportStatus()
    }

    fun getMainStorage(): MMKV = MmkvManager.mainStorage

    /**
     * Imports share links, subscription URLs and happ:// links, one per line; lines that are none
     * of these are read together as base64 text of links. The servers go to subId (replacing its
     * servers), or with isNewSub to a new local subscription. "#name: value" lines are the meta
     * params returned with the count.
     */
    fun importBatchConfig(text: String?, subId: String, isNewSub: Boolean): ImportResult {
        val meta = metaParams(text)
        val lines = text.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        if (lines.singleOrNull() == "sub_restricted") return restrict(subId, true)
        if (subId.isNotEmpty() && MmkvManager.decodeSubscription(subId)?.importAllowed == false) {
            return restrict(subId, false)
        }
        val servers = ArrayList<ServerConfig>()
        val subscriptionUrls = ArrayList<String>()
        val rest = StringBuilder()
        for (line in lines) {
            val type = DeeplinkUtil.parseType(line)
            val payload = type?.stripPrefix(DeeplinkUtil.stripScheme(line))
            val link = when (type) {
                null -> line
                EDeeplinkType.ADD -> payload
                // Without the keys (util/protection) decryption gives "": the link imports nothing.
                EDeeplinkType.CRYPTO, EDeeplinkType.CRYPTO2 ->
                    EncryptedSubUrlUtils.decryptRsa(payload.orEmpty(), type.toEncryptionMode()!!)
                EDeeplinkType.SEND_TO_DEVICE -> {
                    val info = listOf(payload, Uri.decode(payload)).firstNotNullOfOrNull {
                        runCatching { gson.fromJson(it, SocketServerInfo::class.java) }.getOrNull()
                    }
                    if (info != null) return ImportResult(0, ImportStatus.LaunchShareServer(info), meta)
                    null
                }
                EDeeplinkType.ROUTING -> {
                    val profile = HappApplication.instance.routeSettingsRepository.importProfile(line)
                    return ImportResult(0, ImportStatus.RoutingProfile(profile?.let(::ResultImportProfile)), meta)
                }
                else -> null
            }?.takeIf { it.isNotBlank() } ?: continue
            val server = parseLink(link)
            when {
                server != null -> servers += server
                (link.startsWith("http://") || link.startsWith("https://")) && Utils.isValidUrl(link) -> subscriptionUrls += link
                else -> rest.append(link)
            }
        }
        if (servers.isEmpty() && subscriptionUrls.isEmpty() && rest.isNotEmpty()) {
            val decoded = Utils.decode(rest.toString())
            if (decoded.isNotBlank()) {
                return importBatchConfig(decoded, subId, isNewSub).let { it.copy(headerMetaParams = meta ?: it.headerMetaParams) }
            }
        }
        val count = saveServers(servers, subId, isNewSub) + subscriptionUrls.count { addSubscription(it, subId) }
        return ImportResult(count, null, meta)
    }

    /**
     * The whole text as custom Xray JSON configs; text that is no such JSON imports nothing.
     */
    fun importBatchConfigBlocking(text: String?, subId: String, isNewSub: Boolean): ImportResult {
        val servers = runCatching { parseCustomConfigs(text.orEmpty()) }.getOrDefault(emptyList())
        return ImportResult(saveServers(servers, subId, isNewSub), null, metaParams(text))
    }

    /**
     * One whole Xray JSON config (an object with outbounds) or an array of them, "remarks" naming
     * each; meta lines are skipped. Empty text gives none, text that is not JSON throws.
     */
    fun parseCustomConfigs(text: String): List<ServerConfig> {
        val json = JsonParser.parseString(text.lines().filterNot { it.trim().startsWith("#") }.joinToString("\n"))
        val configs = if (json.isJsonArray) json.asJsonArray.toList() else listOf(json)
        return configs.filter { it.isJsonObject && it.asJsonObject.get("outbounds")?.isJsonArray == true }.map {
            ServerConfig(
                type = EConfigType.CUSTOM,
                remarks = it.asJsonObject.get("remarks")?.takeIf { r -> r.isJsonPrimitive }?.asString.orEmpty(),
                customConfig = gson.fromJson(it, XRayConfig::class.java),
            )
        }
    }

    /**
     * Selects the server a subscription's config param names (by remarks or guid); with force it
     * replaces a selection already made.
     */
    fun applyConfig(config: String, force: Boolean) {
        val store = getMainStorage()
        if (!force && !store.decodeString("SELECTED_SERVER").isNullOrEmpty()) return
        val guid = MmkvManager.loadServers().firstOrNull { (guid, server) -> guid == config || server.remarks == config }?.first
        guid?.let { store.encode("SELECTED_SERVER", it) }
    }

    /**
     * 0 when the server's share link is on the clipboard, -1 when it has none.
     */
    fun copyLink(context: Context, guid: String): Int = toClipboard(context, getLink(guid))

    /**
     * 0 when the server's config JSON (a CUSTOM one's whole config, else a config with its
     * outbound) is on the clipboard, -1 when there is no such server.
     */
    fun exportJson(context: Context, guid: String): Int {
        val server = MmkvManager.decodeServerConfig(guid)
        val config = server?.customConfig ?: server?.outboundBean?.let { XRayConfig(outbounds = arrayListOf(it)) }
        return toClipboard(context, config?.toJsonString())
    }

    /**
     * The share link of a stored server; null for CUSTOM servers and unknown guids.
     */
    fun getLink(guid: String): String? = runCatching {
        val server = MmkvManager.decodeServerConfig(guid) ?: return null
        val outbound = gson.toJsonTree(server.outboundBean ?: return null).asJsonObject
        val settings = outbound.getAsJsonObject("settings")
        val stream = streamParams(outbound.getAsJsonObject("streamSettings"))
        val vnext = settings.getAsJsonArray("vnext")?.firstOrNull()?.asJsonObject
        val user = vnext?.getAsJsonArray("users")?.firstOrNull()?.asJsonObject
        val target = settings.getAsJsonArray("servers")?.firstOrNull()?.asJsonObject ?: vnext
        val address = target?.let { hostPort(it.str("address").orEmpty(), it.str("port").orEmpty()) }
        val remark = "#" + Uri.encode(server.remarks)
        when (server.type) {
            EConfigType.VLESS -> "vless://${Uri.encode(user?.str("id"))}@$address?" +
                query(mapOf("encryption" to user?.str("encryption"), "flow" to user?.str("flow")) + stream) + remark
            EConfigType.TROJAN -> "trojan://${Uri.encode(target?.str("password"))}@$address?" +
                query(mapOf<String, String?>("flow" to target?.str("flow")) + stream) + remark
            EConfigType.VMESS -> "vmess://" + Base64.encodeToString(
                gson.toJson(
                    mapOf(
                        "v" to "2", "ps" to server.remarks, "add" to vnext?.str("address"), "port" to vnext?.str("port"),
                        "id" to user?.str("id"), "aid" to user?.str("alterId"), "scy" to user?.str("security"),
                        "net" to stream["type"], "type" to stream["headerType"], "host" to stream["host"],
                        "path" to (stream["path"] ?: stream["serviceName"]), "tls" to stream["security"]?.takeIf { it != "none" },
                        "sni" to stream["sni"], "alpn" to stream["alpn"], "fp" to stream["fp"],
                    ).filterValues { it != null }
                ).toByteArray(), Base64.NO_WRAP
            )
            EConfigType.SHADOWSOCKS -> "ss://" + base64Url("${target?.str("method")}:${target?.str("password")}") + "@$address$remark"
            EConfigType.SOCKS -> {
                val auth = target?.getAsJsonArray("users")?.firstOrNull()?.asJsonObject
                    ?.let { base64Url("${it.str("user").orEmpty()}:${it.str("pass").orEmpty()}") + "@" }.orEmpty()
                "socks://$auth$address$remark"
            }
            EConfigType.WIREGUARD -> {
                val peer = settings.getAsJsonArray("peers")?.firstOrNull()?.asJsonObject
                val endpoint = peer?.str("endpoint").orEmpty()
                "wireguard://${Uri.encode(settings.str("secretKey"))}@$endpoint?" + query(
                    mapOf(
                        "publickey" to peer?.str("publicKey"), "presharedkey" to peer?.str("preSharedKey"),
                        "address" to settings.getAsJsonArray("address")?.joinToString(",") { it.asString },
                        "reserved" to settings.getAsJsonArray("reserved")?.joinToString(",") { it.asString },
                        "mtu" to settings.str("mtu"),
                    )
                ) + remark
            }
            EConfigType.CUSTOM -> null
        }
    }.getOrNull()

    /**
     * A share link as a server (remarks from the link's #fragment); null for a link that is
     * malformed or of a scheme not known here.
     */
    fun parseLink(line: String): ServerConfig? = runCatching {
        val scheme = line.substringBefore("://", "").lowercase()
        if (scheme == "vmess") return@runCatching parseVmess(line)
        val link = splitLink(line)
        when (scheme) {
            "vless" -> link?.takeIf { it.user.isNotEmpty() }?.let {
                val user = obj("id" to it.user, "encryption" to (it.params["encryption"] ?: "none"), "flow" to it.params["flow"])
                val vnext = obj("address" to it.host, "port" to it.port, "users" to listOf(user))
                server(EConfigType.VLESS, it.remark, obj("vnext" to listOf(vnext)), streamSettings(it.params, "none"))
            }
            "trojan" -> link?.takeIf { it.user.isNotEmpty() }?.let {
                val target = obj("address" to it.host, "port" to it.port, "password" to it.user, "flow" to it.params["flow"])
                server(EConfigType.TROJAN, it.remark, obj("servers" to listOf(target)), streamSettings(it.params, "tls"))
            }
            "ss" -> {
                // SIP002 ss://base64(method:password)@host:port, or the older ss://base64(method:password@host:port)
                val full = link?.takeIf { it.user.isNotEmpty() }
                    ?: splitLink("ss://" + Utils.decode(line.substringAfter("://").substringBefore('#')) + "#" + line.substringAfter('#', ""))
                    ?: return@runCatching null
                val credentials = if (':' in full.user) full.user else Utils.decode(full.user)
                val method = credentials.substringBefore(':', "").takeIf { it.isNotEmpty() } ?: return@runCatching null
                val target = obj("address" to full.host, "port" to full.port, "method" to method, "password" to credentials.substringAfter(':'))
                server(EConfigType.SHADOWSOCKS, full.remark, obj("servers" to listOf(target)), null)
            }
            "socks" -> link?.let {
                val credentials = if (it.user.isEmpty() || ':' in it.user) it.user else Utils.decode(it.user)
                val users = credentials.takeIf { c -> ':' in c }
                    ?.let { c -> listOf(obj("user" to c.substringBefore(':'), "pass" to c.substringAfter(':'))) }
                server(EConfigType.SOCKS, it.remark, obj("servers" to listOf(obj("address" to it.host, "port" to it.port, "users" to users))), null)
            }
            "wireguard", "wg" -> link?.takeIf { it.user.isNotEmpty() && !it.params["publickey"].isNullOrEmpty() }?.let {
                val peer = obj("publicKey" to it.params["publickey"], "preSharedKey" to it.params["presharedkey"], "endpoint" to hostPort(it.host, it.port.toString()))
                val settings = obj(
                    "secretKey" to it.user, "address" to it.params["address"]?.split(',')?.map { a -> a.trim() },
                    "peers" to listOf(peer), "mtu" to it.params["mtu"]?.toIntOrNull(),
                    "reserved" to it.params["reserved"]?.split(',')?.map { r -> r.trim().toInt() },
                )
                server(EConfigType.WIREGUARD, it.remark, settings, null)
            }
            else -> null
        }
    }.getOrNull()

    private fun parseVmess(line: String): ServerConfig? {
        val json = JsonParser.parseString(Utils.decode(line.substringAfter("://"))).asJsonObject
        val network = json.str("net") ?: "tcp"
        val params = mapOf(
            "type" to network, "headerType" to json.str("type"), "host" to json.str("host"),
            (if (network == "grpc") "serviceName" else "path") to json.str("path"), "security" to json.str("tls"),
            "sni" to json.str("sni"), "alpn" to json.str("alpn"), "fp" to json.str("fp"),
        ).filterValues { !it.isNullOrEmpty() }.mapValues { it.value!! }
        val user = obj("id" to json.str("id"), "alterId" to (json.str("aid")?.toIntOrNull() ?: 0), "security" to (json.str("scy") ?: "auto"))
        val vnext = obj("address" to json.str("add"), "port" to json.str("port")!!.toInt(), "users" to listOf(user))
        return server(EConfigType.VMESS, json.str("ps").orEmpty(), obj("vnext" to listOf(vnext)), streamSettings(params, "none"))
    }

    private class Link(val user: String, val host: String, val port: Int, val params: Map<String, String>, val remark: String)

    /**
     * scheme://user@host:port?query#remark, host possibly an [IPv6] literal; null without a host
     * or a valid port.
     */
    private fun splitLink(line: String): Link? {
        val rest = line.substringAfter("://")
        val main = rest.substringBefore('#').substringBefore('?')
        val hostPort = main.substringAfterLast('@').substringBefore('/')
        val host = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']') else hostPort.substringBeforeLast(':', "")
        val port = hostPort.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        if (host.isBlank()) return null
        val params = rest.substringBefore('#').substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=')) }
        return Link(Uri.decode(main.substringBeforeLast('@', "")), host, port, params, Uri.decode(rest.substringAfter('#', "")))
    }

    // Link parameter -> field of the transport's (path...) or the security's (sni...) settings object
    private val networkKeys = mapOf("path" to "path", "host" to "host", "serviceName" to "serviceName", "mode" to "mode", "seed" to "seed")
    private val securityKeys = mapOf("sni" to "serverName", "fp" to "fingerprint", "pbk" to "publicKey", "sid" to "shortId", "spx" to "spiderX")

    private fun streamSettings(params: Map<String, String>, defaultSecurity: String): JsonObject {
        val network = params["type"]?.takeIf { it.isNotBlank() } ?: "tcp"
        val security = params["security"]?.takeIf { it.isNotBlank() } ?: defaultSecurity
        val transport = obj(*networkKeys.map { (key, field) -> field to params[key] }.toTypedArray(), "header" to params["headerType"]?.let { obj("type" to it) })
        val secure = obj(
            *securityKeys.map { (key, field) -> field to params[key] }.toTypedArray(),
            "alpn" to params["alpn"]?.split(','), "allowInsecure" to params["allowInsecure"]?.let { it == "1" || it == "true" },
        )
        return obj(
            "network" to network, "security" to security,
            "${network}Settings" to transport.takeIf { it.size() > 0 },
            "${security}Settings" to secure.takeIf { security != "none" && it.size() > 0 },
        )
    }

    /**
     * The link parameters a stream settings object was made from (the reverse of streamSettings).
     */
    private fun streamParams(stream: JsonObject?): Map<String, String?> {
        stream ?: return emptyMap()
        val network = stream.str("network") ?: "tcp"
        val security = stream.str("security") ?: "none"
        val transport = stream.getAsJsonObject("${network}Settings")
        val secure = stream.getAsJsonObject("${security}Settings")
        return mapOf("type" to network, "security" to security) +
            networkKeys.mapValues { transport?.str(it.value) } + ("headerType" to transport?.getAsJsonObject("header")?.str("type")) +
            securityKeys.mapValues { secure?.str(it.value) } + ("alpn" to secure?.getAsJsonArray("alpn")?.joinToString(",") { it.asString }) +
            ("allowInsecure" to secure?.get("allowInsecure")?.asBoolean?.takeIf { it }?.let { "1" })
    }

    private fun query(params: Map<String, String?>): String =
        params.filterValues { !it.isNullOrEmpty() }.map { it.key to Uri.encode(it.value) }.joinToString("&", transform = QueryPairFormatter)

    private fun hostPort(host: String, port: String) = if (':' in host) "[$host]:$port" else "$host:$port"

    private fun base64Url(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A JSON object of the pairs whose value is set (null and "" left out).
     */
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
        gson.toJsonTree(pairs.filter { it.second != null && it.second != "" }.toMap()).asJsonObject

    private fun server(type: EConfigType, remark: String, settings: JsonObject, stream: JsonObject?): ServerConfig {
        val outbound = obj("tag" to "proxy", "protocol" to type.name.lowercase(), "settings" to settings, "streamSettings" to stream)
        return ServerConfig(type = type, remarks = remark, outboundBean = gson.fromJson(outbound, XRayConfig.OutboundBean::class.java))
    }

    private fun metaParams(text: String?) =
        text?.let { HeadersMetaParameterParser().parse(BodyMetaParameterParser.retrieveMetaParams(it)) }

    private fun restrict(subId: String, showDialog: Boolean): ImportResult {
        if (subId.isNotEmpty()) MmkvManager.getServersByGroup(subId).keys.forEach(MmkvManager::removeServer)
        return ImportResult(0, ImportStatus.Restricted(showDialog))
    }

    /**
     * Saves the servers under subId in place of its old ones, or with isNewSub under a new local
     * subscription.
     */
    private fun saveServers(servers: List<ServerConfig>, subId: String, isNewSub: Boolean): Int {
        if (servers.isEmpty()) return 0
        val target = if (isNewSub) {
            UidGenerator.generateUid().also {
                val name = HappApplication.context().getString(R.string.local_subscription_name)
                MmkvManager.saveSubscription(SubscriptionItem(name = name, isLocal = true, updatedAt = System.currentTimeMillis()), it)
            }
        } else {
            subId.also { MmkvManager.getServersByGroup(it).keys.forEach(MmkvManager::removeServer) }
        }
        servers.forEach { MmkvManager.encodeServerConfig(UidGenerator.generateUid(), it.apply { subscriptionId = target }) }
        return servers.size
    }

    /**
     * A subscription URL line: the subscription being imported when it has this URL, else a new one.
     */
    private fun addSubscription(url: String, subId: String): Boolean {
        if (subId.isNotEmpty() && MmkvManager.decodeSubscription(subId)?.url == url) return true
        MmkvManager.saveSubscription(SubscriptionItem(url = url), UidGenerator.generateUid())
        return true
    }

    private fun toClipboard(context: Context, text: String?): Int {
        text ?: return -1
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
        return 0
    }
}
