package su.quaretec.proxyutility.util

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Patterns
import android.view.View
import com.tencent.mmkv.MMKV
import java.io.File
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
    fun hasCustomLanguage(): Boolean =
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
