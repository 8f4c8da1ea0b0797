package su.quaretec.proxyutility.ui

import su.quaretec.proxyutility.R

/**
 * Shows the receive-failure message with a single OK button.
 */
fun MainActivity.showFailedToReceiveDialog() {
    DialogAlert.show(
        activity = this,
        message = getString(R.string.send_to_tv_failed_to_receive),
        okText = getString(android.R.string.ok)
    )
}
