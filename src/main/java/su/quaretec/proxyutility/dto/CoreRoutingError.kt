/*
 * Serializable routing error holding a message, a file name and a section name.
 */
package su.quaretec.proxyutility.dto

import java.io.Serializable

data class CoreRoutingError(
	val message: String,
	val fileName: String,
	val sectionsName: String
) : Serializable
