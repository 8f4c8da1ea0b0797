/*
 * Immutable snapshot of the routing-settings form, holding a name and a routing type, made
 * parcelable through Parcelize.
 */
package su.quaretec.proxyutility.feature.routing.settings

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType

@Parcelize
data class RoutingSettingsState(
    val name: String,
    val typeEdits: ERoutingSettingsType
) : Parcelable
