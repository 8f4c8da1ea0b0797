/*
 * Turns a text body into name-value pairs: each non-blank line is trimmed and passed to
 * retrieveMetaParameter, and lines yielding null are dropped, with line order kept.
 */
package su.quaretec.proxyutility.domain.parser

import su.quaretec.proxyutility.extension.retrieveMetaParameter

object BodyMetaParameterParser {

    fun retrieveMetaParams(body: String): List<Pair<String, String>> {
        return body.lineSequence()
            .asSequence()
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .map(String::retrieveMetaParameter)
            .filterNotNull()
            .toList()
    }
}
