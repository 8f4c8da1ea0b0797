/*
 * Three theme choices; AUTO is declared first, so it has ordinal 0.
 */
package su.quaretec.proxyutility.ui

enum class AppTheme { AUTO, LIGHT, DARK }
