package su.quaretec.proxyutility.dto.enums

import androidx.annotation.LayoutRes
import su.quaretec.proxyutility.R

/**
 * layoutRes is the dialog content layout for the alert kind.
 */
enum class AlertType(@LayoutRes val layoutRes: Int) {
    INFO(R.layout.dialog_alert),
    WARNING(R.layout.dialog_alert_warning)
}
