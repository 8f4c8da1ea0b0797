package su.quaretec.proxyutility.dto

import su.quaretec.proxyutility.dto.enums.AlertType

/**
 * Sent to the UI as "data:" plus its Gson JSON.
 */
data class AlertMessageData(
    val title: String? = null,
    val message: String = "",
    val positiveText: String? = null,
    val type: AlertType = AlertType.INFO,
)
