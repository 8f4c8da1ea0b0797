/*
 * Parcelable screen state holding the currently focused language item, or null when nothing is
 * focused.
 */
package su.quaretec.proxyutility.feature.language

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LanguageState(
    val focusedItem: String?,
) : Parcelable
