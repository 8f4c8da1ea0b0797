package su.quaretec.proxyutility.ui

/**
 * What the QR frame analyzer reports to: the scanner screen.
 */
interface ScannerCallback {
    val activity: ScannerActivity
}
