/*
 * Produces 32-character identifiers, normally a UUID with its dashes removed, falling back to
 * random digits and uppercase letters.
 */
package su.quaretec.proxyutility.domain

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.random.Random

object UidGenerator {

    fun generateUid(): String {
        return try {
            UUID.randomUUID().toString().replace("-", "")
        } catch (e: Throwable) {
            // Interruption and cancellation are rethrown, and only other failures fall through to
            // the random fallback.
            if (e is InterruptedException || e is CancellationException) {
                throw e
            }
            randomString(32)
        }
    }

    /**
     * Holds 36 characters, ten digits followed by 26 letters.
     */
    private val ALPHANUMERIC_CHARS = ('0'..'9').toList() + ('A'..'Z').toList()

    /**
     * Each character is drawn independently; a length of zero or less gives an empty string.
     */
    fun randomString(length: Int): String =
        buildList {
            for (i in 0 until length) {
                add(ALPHANUMERIC_CHARS[Random.nextInt(ALPHANUMERIC_CHARS.size)])
            }
        }.joinToString("")
}
