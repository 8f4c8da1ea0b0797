/*
 * Holds localized text decoded from the JSON keys DEFAULT, EN, RU, CN and FA, and picks the entry
 * for the app's language.
 */
package su.quaretec.proxyutility.firebase.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import su.quaretec.proxyutility.util.Utils

@Serializable
@Parcelize
data class DataLocale(
    @SerialName("DEFAULT")
    val defaultItem: DataLocaleItem,
    @SerialName("EN")
    val en: DataLocaleItem? = null,
    @SerialName("RU")
    val ru: DataLocaleItem? = null,
    @SerialName("CN")
    val cn: DataLocaleItem? = null,
    @SerialName("FA")
    val fa: DataLocaleItem? = null
) : Parcelable {

    val currentItem: DataLocaleItem
        get() {
            // Language codes map to fields; Chinese arrives as "zh" but reads the CN entry.
            val locale = when (Utils.getAppLocale().language) {
                "en" -> en
                "zh" -> cn
                "fa" -> fa
                "ru" -> ru
                else -> null
            }
            // Unsupported languages and absent entries, such as "ru" with no RU key, both return
            // DEFAULT.
            return locale ?: defaultItem
        }

}
