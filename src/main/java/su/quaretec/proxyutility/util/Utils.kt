package su.quaretec.proxyutility.util

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.util.Base64
import android.util.Patterns
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatDelegate
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.InetAddress
import java.net.Proxy
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import su.quaretec.proxyutility.BuildConfig
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.util.enums.XRayLogType
import su.quaretec.proxyutility.domain.parser.HeadersMetaParameterParser
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.network.FetchResponse
import su.quaretec.proxyutility.network.HttpErrorStatusCode

object Utils {
    /** Builds for development show a badge on the main screen. */
    fun isDevMode(): Boolean = BuildConfig.DEBUG

    /** This device's hardware id, as sent to subscription providers. */
    @SuppressLint("HardwareIds")
    fun getHwid(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /** The language picked in settings (`pref_language`), else the system's. */
    fun getAppLocale(): Locale =
        MMKV.defaultMMKV().decodeString("pref_language")?.takeIf { it.isNotBlank() && it != "auto" }
            ?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()

    /** Right-to-left app language: swipe buttons trade sides. */
    fun isRtlLanguage(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(getAppLocale()) == View.LAYOUT_DIRECTION_RTL

    fun getClipboard(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
    }

    /** Base64 text (standard or URL-safe, padded or not) to UTF-8; blank when it is not base64. */
    fun decode(text: String): String {
        val cleaned = text.trim().replace("\n", "").replace("\r", "")
        for (flags in intArrayOf(Base64.NO_WRAP, Base64.NO_WRAP or Base64.URL_SAFE)) {
            try {
                return String(Base64.decode(cleaned, flags), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                // not this alphabet
            }
        }
        return ""
    }

    fun isNetworkConnected(): Boolean {
        val cm = HappApplication.context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Folder of the geo files the core reads. */
    fun userAssetPath(context: Context?): String {
        val ctx = context ?: HappApplication.context()
        val dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "assets")
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    fun isValidUrl(value: String?): Boolean =
        !value.isNullOrBlank() && Patterns.WEB_URL.matcher(value).matches()

    fun urlDecode(value: String): String = try {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    } catch (e: IllegalArgumentException) {
        value
    }

    /** Set only by a test's own call: there is no billing, so nothing in the app grants premium. */
    @VisibleForTesting
    internal var premium = false

    /** Premium unlocks adding configs to a locked subscription. */
    fun hasPremium(): Boolean = premium

    fun settingsStorage(): MMKV = MmkvManager.settingsStorage

    /** The core's XUDP base key: 32 bytes from this device's id, base64 (URL-safe, unpadded). */
    fun getXEnvKey(): String =
        Base64.encodeToString(getHwid(HappApplication.context()).toByteArray().copyOf(32), Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)

    /** Off while the core log level is "none" (a subscription with noLogs). */
    fun isLogEnabled(): Boolean = settingsStorage().decodeString("pref_core_loglevel") != XRayLogType.NONE.format

    /** An IPv4 or IPv6 literal (no lookup is made). */
    fun isIpAddress(value: String?): Boolean =
        !value.isNullOrEmpty() && (Patterns.IP_ADDRESS.matcher(value).matches() ||
            value.contains(':') && value.all { it == ':' || it == '.' || Character.digit(it, 16) >= 0 })

    /** Whether the core's local proxy accepts connections. */
    fun isSocksProxyAvailable(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", SettingsUtils.getSocksPort()), 200) }
        true
    } catch (e: java.io.IOException) {
        false
    }

    /** Stops the core service. */
    fun stopVService(context: Context) = MessageUtil.sendToService(context, 4, "")

    /** Stops the anti-filter service. */
    fun stopTunnel(context: Context) = MessageUtil.sendToService(context, 42, "")

    /** Keeps a selection that still exists; otherwise selects the first server of the group, or none. */
    fun reloadSelection(groupId: String?) {
        val store = MmkvManager.mainStorage
        if (store.decodeString("SELECTED_SERVER")?.let { MmkvManager.decodeServerConfig(it) } != null) return
        val first = MmkvManager.getServersByGroup(groupId).keys.firstOrNull()
        if (first != null) store.encode("SELECTED_SERVER", first) else store.remove("SELECTED_SERVER")
    }

    fun toEditable(text: String?): Editable = Editable.Factory.getInstance().newEditable(text.orEmpty())

    /** This device's IPv4 address on Wi-Fi, where a TV waits for a phone; null without Wi-Fi. */
    @Suppress("DEPRECATION")
    fun getWlanIpAddress(): String? {
        val wifi = HappApplication.context().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return null
        return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
    }

    // Settings screens
    fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    /** Night mode from `pref_ui_mode_night` (R.array.ui_mode_night): "0" follow the system, "1" light, "2" dark. */
    fun applyUiModeNight() {
        val mode = when (settingsStorage().decodeString("pref_ui_mode_night")) {
            "1" -> AppCompatDelegate.MODE_NIGHT_NO
            "2" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    /** GET of a URL; network failures throw. */
    fun fetch(url: String): FetchResponse =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { toFetchResponse(it, "") }

    /**
     * GET of a subscription: through proxy when given, dnsMapping's hosts at the given addresses,
     * the subscription's user agent and, when pref_send_hwid_enabled_subscription is on, this
     * device's id (x-hwid). Response headers that are meta params are put before the body as
     * "#name: value" lines, the form a body gives them in, so the import reads both alike. Network
     * failures throw.
     */
    fun fetchSubscription(
        url: String,
        subId: String,
        item: SubscriptionItem?,
        append: Boolean,
        proxy: Proxy?,
        dnsMapping: Map<String, String>?,
        requestParam: String?,
        requestFlag: Boolean,
    ): FetchResponse {
        val client = OkHttpClient.Builder()
            .proxy(proxy)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    dnsMapping?.get(hostname)?.let { listOf(InetAddress.getByName(it)) } ?: Dns.SYSTEM.lookup(hostname)
            })
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(url).apply {
            item?.metaParams?.changeUserAgent?.let { header("User-Agent", it) }
            if (MMKV.defaultMMKV().decodeBool("pref_send_hwid_enabled_subscription", false)) {
                header("x-hwid", getHwid(HappApplication.context()))
            }
        }.build()
        val parser = HeadersMetaParameterParser()
        return client.newCall(request).execute().use { response ->
            toFetchResponse(response, response.headers.filter { parser.isMetaParameter(it.first) }.joinToString("") { "#${it.first}: ${it.second}\n" })
        }
    }

    /** A non-2xx answer keeps its plain body; a 2xx one gets prefix before it. */
    private fun toFetchResponse(response: Response, prefix: String): FetchResponse {
        val body = response.body?.string()
        if (!response.isSuccessful) return FetchResponse(false, body, HttpErrorStatusCode(response.code, response.message))
        return FetchResponse(true, prefix + body.orEmpty(), null)
    }
}
