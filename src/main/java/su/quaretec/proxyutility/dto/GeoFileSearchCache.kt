package su.quaretec.proxyutility.dto

/**
 * One row of the geo rule search: a rule name, or a letter heading (isDelimiter) that can't be
 * picked.
 */
data class GeoFileSearchCache(
    val name: String,
    val isSelected: Boolean,
    val isDelimiter: Boolean,
)
