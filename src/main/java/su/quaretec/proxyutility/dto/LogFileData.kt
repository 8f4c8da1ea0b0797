/*
 * Holds one log file's name, date, size and path, all as strings.
 */
package su.quaretec.proxyutility.dto

data class LogFileData(val name: String, val date: String, val fileLength: String, val path: String)
