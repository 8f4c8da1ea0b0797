/*
 * Keeps ten strings decrypted in init from embedded AES-GCM data, which appendImage can extend
 * with text read from drawable images. decryptAesGcm is the shared AES-GCM routine, also called
 * from EncryptedSubUrlUtils during its init. hasEncryptedKey decides whether a URL carries a
 * non-blank "key" query parameter, first cutting the fragment and, for CRYPTO and CRYPTO2
 * deeplinks, RSA-decrypting the payload through EncryptedSubUrlUtils. regenerateKeys overwrites
 * every entry with random UUID text.
 */
package su.quaretec.proxyutility.util.protection

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.enums.EDeeplinkType
import su.quaretec.proxyutility.util.DeeplinkUtil

object EncryptedSubUtils {

    /**
     * init adds one entry per data index, 0 to 9 in order; an entry whose decryption fails is "".
     */
    val keys: ArrayList<String> = arrayListOf()

    /**
     * index must be below keys.size; a failed decode or extraction throws NullPointerException
     * through the !! operators.
     */
    fun appendImage(index: Int, key: Int) {
        val options = BitmapFactory.Options().apply { inScaled = false }
        val bitmap = BitmapFactory.decodeResource(HappApplication.context().resources, key, options)
        keys[index] = keys[index] + ImageSteganographyUtils.extractHiddenText(bitmap, bitmap!!.width, bitmap.height)!!
    }

    /**
     * The key string's bytes are the AES key, so a 16-character ASCII key gives AES-128; an
     * authentication failure or bad input returns "".
     */
    fun decryptAesGcm(ciphertext: String, key: String, tag: String): String =
        runCatching {
            Cipher.getInstance("AES/GCM/NoPadding").let { cipher ->
                val secretKeySpec: SecretKeySpec = SecretKeySpec(
                    /* key = */
                    key.toByteArray(),
                    /* offset = */
                    0,
                    /* len = */
                    key.toByteArray().size,
                    /* algorithm = */
                    "AES",
                )
                // The IV is the same 12 bytes on every call, so each input is decrypted under that
                // fixed IV.
                val iv: ByteArray = "kkkkkkkkkkkk".toByteArray()
                val encryptedData: ByteArray = Base64.decode(ciphertext.toByteArray(), Base64.DEFAULT)
                val authTag: ByteArray = Base64.decode(tag.toByteArray(), Base64.DEFAULT)

                cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeySpec,
                    GCMParameterSpec(128, iv),
                )
                // The JCA GCM cipher expects the tag after the ciphertext, so the tag is copied to
                // the end: a 10-byte ciphertext with a 16-byte tag gives a 26-byte buffer with the
                // tag at offset 10.
                cipher.doFinal(
                    Arrays.copyOf(encryptedData, encryptedData.size + authTag.size).also { encryptedDataWithAuthTag ->
                        System.arraycopy(
                            /* src = */
                            authTag,
                            /* srcPos = */
                            0,
                            /* dest = */
                            encryptedDataWithAuthTag,
                            /* destPos = */
                            encryptedData.size,
                            /* length = */
                            authTag.size,
                        )
                    },
                ).let {
                    String(it)
                }
            }
        }.onFailure { if (it is InterruptedException || it is CancellationException) throw it }
            .getOrDefault("")

    /**
     * Any exception during parsing, for example from a null url, yields null instead of
     * propagating.
     */
    fun extractKeyParameter(url: String?): String? =
        runCatching {
            Uri.parse(url).getQueryParameter("key")
        }.onFailure { if (it is InterruptedException || it is CancellationException) throw it }
            .getOrNull()

    fun hasEncryptedKey(urlValue: String): Boolean {
        var url = urlValue
        // Everything from the first '#' on is dropped, so the fragment is never searched for the
        // key parameter.
        if (url.contains("#") && url.contains("#")) {
            url = url.substring(0, url.indexOf("#", 0))
        }
        with(DeeplinkUtil) {
            val type = parseType(url)
            // Only these two deeplink types are decrypted; other URLs are checked as they stand.
            if (type == EDeeplinkType.CRYPTO || type == EDeeplinkType.CRYPTO2) {
                val enc = type.stripPrefix(
                    stripScheme(url),
                )
                // toEncryptionMode() must not return null for these types; a failed RSA decryption
                // gives "", which has no key parameter.
                url = EncryptedSubUrlUtils.decryptRsa(enc, type.toEncryptionMode()!!)
            }
        }
        // True only when the parameter exists and holds a non-whitespace character.
        return extractKeyParameter(url)?.isNotBlank() == true
    }

    /** Overwrites the stored key material with random values. */
    fun regenerateKeys() {
        // Entries are replaced in place, so indices stay valid for appendImage.
        for (i in keys.indices) {
            keys[i] = UUID.randomUUID().toString()
        }
    }

    init {
        val datas = listOf(
            "Se5669dzKeVOFZo=",
            "eWhEqvpahiXsv5M=",
            "4KNQ3PP9QGfnS7A=",
            "sE41ewu2iRUlLKg=",
            "SwgmU2iwdXK/5qw=",
            "jag8CKTbFJiD/e8=",
            "elW5GdVMU8jRmZs=",
            "xWFh76/8mZkPDmo=",
            "R9371eMWsuj9jJ8=",
            "At/z7VwPgFcBLv4=",
        )
        val aesKeys = listOf(
            "a42f73031a227047",
            "e76d30f0561a4440",
            "4d93413190fa2670",
            "78495a7936c5abb8",
            "857cdcc5fb39617e",
            "709e379fbd25097b",
            "b148ebfe93308d57",
            "2f1f93ad1d6aedbd",
            "da37a71c8175c519",
            "7a5c618015279988",
        )
        val tags = listOf(
            "NThQqt7bABvr4kOB98v1OQ==",
            "Plka/7Kd3pnZ/Xv/vucEFg==",
            "xehMgC/LqkiTPr3DKRm5tg==",
            "vXTPnNYq2OFjfeBQ+kqtKQ==",
            "JztKPxjy3s4QS5ywfUkdSg==",
            "qeyJ3sEuU8jkiDgJD8jmKA==",
            "yI8dHVpOVlj2oCli6NbAmg==",
            "IO9Z33r8YYAz8af8waJhng==",
            "cfiMMTwtULh+WdNXdHcfTw==",
            "zbyIgwtUfiftrKyX3jxsBw==",
        )
        // Entry i of datas, aesKeys and tags are used together, so the three lists must stay the
        // same length and order.
        repeat(10) { i ->
            keys.add(decryptAesGcm(datas[i], aesKeys[i], tags[i]))
        }
    }
}
