package su.quaretec.proxyutility.ui

/**
 * Delegates to the view model, which performs the ping.
 */
fun MainActivity.pingServer(serverAddress: String) {
    mainViewModel.pingServer(serverAddress)
}
