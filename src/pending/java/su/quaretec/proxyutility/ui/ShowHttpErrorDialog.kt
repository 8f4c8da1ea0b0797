/*
 * Builds an HTTP error message from the status code's number and description, or from an
 * unknown-error string when the status code is null, and shows it through DialogAlert. When isInfo
 * is true, the dialog uses the INFO layout and gets no OK text; otherwise it uses the WARNING
 * layout with OK text.
 */
package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.dto.enums.AlertType
import su.quaretec.proxyutility.network.HttpErrorStatusCode

/**
 * Displays an error dialog with details about a [statusCode] error.
 */
fun MainActivity.showHttpErrorDialog(isInfo: Boolean, statusCode: HttpErrorStatusCode?) {
    val errorMessage = getString(
        R.string.dialog_http_error,
        statusCode?.let { "${it.code} ${it.description}" } ?: getString(R.string.dialog_http_error_unknown)
    )

    val okString = if (isInfo) null else getString(android.R.string.ok)

    DialogAlert.show(
        activity = this,
        isAlert = isInfo,
        message = errorMessage,
        okText = okString,
        layoutRes = (if (isInfo) AlertType.INFO else AlertType.WARNING).layoutRes
    )
}
