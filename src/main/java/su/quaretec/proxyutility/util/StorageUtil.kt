package su.quaretec.proxyutility.util

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import su.quaretec.proxyutility.HappApplication

/**
 * Small app values kept in the default shared preferences: the pinned subscription, the expand
 * state and the last provider id.
 */
class StorageUtil {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(HappApplication.context())

    /** A new editor on each read: hold it until apply. */
    val editor: SharedPreferences.Editor get() = prefs.edit()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
