/*
 * Holds one remote push message: its RemoteMessageId, a DataLocale, an expiry timestamp, an
 * optional image string, a push type and a watched flag, and can be serialized with
 * kotlinx.serialization or passed as a Parcelable.
 */
package su.quaretec.proxyutility.firebase.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class RemoteMessageEntity(
    val id: RemoteMessageId,
    val dataLocale: DataLocale,
    val expireTimestamp: Long,
    val image: String? = null,
    val pushType: PushType = PushType.OPTIONAL,
    val isWatched: Boolean = false,
) : Parcelable {
    /**
     * A message built without a pushType gets OPTIONAL, and isForce is true only for FORCE.
     */
    enum class PushType {
        FORCE,
        OPTIONAL;

        val isForce: Boolean
            get() = this == FORCE

        companion object
    }
}
