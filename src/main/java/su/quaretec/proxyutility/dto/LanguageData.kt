package su.quaretec.proxyutility.dto

/**
 * name is the label, code the value stored under "pref_language".
 */
data class LanguageData(val name: String, val code: String, val isActive: Boolean)
