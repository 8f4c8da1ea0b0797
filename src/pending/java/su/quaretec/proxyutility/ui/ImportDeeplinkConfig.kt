package su.quaretec.proxyutility.ui

/**
 * Same import as importDeeplinkConfigAlt, with batch defaults applied.
 */
suspend fun MainActivity.importDeeplinkConfig(link: String) {
    importBatchConfigWithDefaults(link)
}
