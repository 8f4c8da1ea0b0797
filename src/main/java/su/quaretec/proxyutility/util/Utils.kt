package su.quaretec.proxyutility.util

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.util.Base64
import android.util.Patterns
import android.view.View
import androidx.annotation.VisibleForTesting
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.util.Locale
import su.quaretec.proxyutility.BuildConfig
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.util.enums.XRayLogType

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
}
