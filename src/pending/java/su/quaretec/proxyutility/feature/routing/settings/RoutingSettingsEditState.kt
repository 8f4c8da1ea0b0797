/*
 * Holds a name and an ERoutingSettingsType; @Parcelize generates the Parcelable code so it can go
 * into a Bundle.
 */
package su.quaretec.proxyutility.feature.routing.settings

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType

@Parcelize
data class RoutingSettingsEditState(
    val name: String,
    val typeEdits: ERoutingSettingsType,
) : Parcelable
