package su.quaretec.proxyutility.dto

/**
 * A routing profile just imported, handed to the screen that downloads its geo files.
 */
data class ResultImportProfile(val profile: RouteSettingsCache)
