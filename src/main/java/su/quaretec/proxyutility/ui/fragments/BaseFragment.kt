package su.quaretec.proxyutility.ui.fragments

import androidx.fragment.app.Fragment
import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.util.MmkvManager

/** Base of the settings fragments: their values live in the settings store the service reads. */
open class BaseFragment : Fragment() {
    fun prefs(): SettingsPrefs = SettingsPrefs(MmkvManager.settingsStorage)

    /** Read and write access to a store, key first. */
    class SettingsPrefs(private val store: MMKV) {
        fun getBoolean(key: String, default: Boolean): Boolean = store.decodeBool(key, default)

        fun putBoolean(key: String, value: Boolean) = store.encode(key, value)

        fun getString(key: String, default: String? = null): String? = store.decodeString(key) ?: default

        fun putString(key: String, value: String) = store.encode(key, value)

        fun getInt(key: String, default: Int): Int = store.decodeInt(key, default)

        fun putInt(key: String, value: Int) = store.encode(key, value)
    }
}
