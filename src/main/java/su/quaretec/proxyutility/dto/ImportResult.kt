package su.quaretec.proxyutility.dto

import su.quaretec.proxyutility.util.HappConfigManager

/**
 * count is the number of configs imported; headerMetaParams are the subscription's meta params
 * read with them, if any.
 */
data class ImportResult(
    val count: Int,
    val status: HappConfigManager.ImportStatus? = null,
    val headerMetaParams: MetaParams? = null,
)
