package su.quaretec.proxyutility.util

import su.quaretec.proxyutility.dto.enums.EDeeplinkType
import su.quaretec.proxyutility.util.protection.EncryptedSubUrlUtils

object DeeplinkUtil {

    // null for non-deeplinks, NOT_SUPPORTED for deeplinks without a known prefix
    fun parseType(url: String): EDeeplinkType? {
        if (!isDeeplink(url)) return null
        val value = stripScheme(url)
        return EDeeplinkType.entries.firstOrNull { it.prefix?.let { prefix -> value.startsWith(prefix) } ?: false }
            ?: EDeeplinkType.NOT_SUPPORTED
    }

    fun stripScheme(url: String) = url.removePrefix("happ://")
    fun isDeeplink(url: String) = url.startsWith("happ://")

    /**
     * A type with a null prefix returns the value unchanged.
     */
    fun EDeeplinkType.stripPrefix(value: String) = value.removePrefix(this.prefix ?: "")

    fun EDeeplinkType.toEncryptionMode(): EncryptedSubUrlUtils.MODE? {
        return when (this) {
            EDeeplinkType.CRYPTO -> EncryptedSubUrlUtils.MODE.RSA_1024
            EDeeplinkType.CRYPTO2 -> EncryptedSubUrlUtils.MODE.RSA_4096
            else -> null
        }
    }
}
