/*
 * One localized message: only body is required, and a missing title decodes as null.
 */
package su.quaretec.proxyutility.firebase.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class DataLocaleItem(
    val title: String? = null,
    val body: String
) : Parcelable
