package su.quaretec.proxyutility.ui

/**
 * Used for SEND_TO_DEVICE links; behaves the same as importDeeplinkConfig.
 */
suspend fun MainActivity.importDeeplinkConfigAlt(link: String) {
    importBatchConfigWithDefaults(link)
}
