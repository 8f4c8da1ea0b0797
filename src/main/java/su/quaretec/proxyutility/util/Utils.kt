package su.quaretec.proxyutility.util

import android.annotation.SuppressLint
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
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.URLDecoder
import java.util.Locale
import su.quaretec.proxyutility.BuildConfig
import su.quaretec.proxyutility.HappApplication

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

    fun toEditable(text: String?): Editable = Editable.Factory.getInstance().newEditable(text.orEmpty())

    /** This device's IPv4 address on Wi-Fi, where a TV waits for a phone; null without Wi-Fi. */
    @Suppress("DEPRECATION")
    fun getWlanIpAddress(): String? {
        val wifi = HappApplication.context().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return null
        return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
    }
}
