/*
 * Wraps a message id string in a typed inline value class that can be serialized or passed as a
 * Parcelable.
 */
package su.quaretec.proxyutility.firebase.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
@Parcelize
value class RemoteMessageId(
    val value: String,
) : Parcelable
