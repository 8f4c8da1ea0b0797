/*
 * Supplies the key string for encrypted storage. It is normally a random token kept in shared
 * preferences, encrypted under an AES key held in the Android keystore. When that path fails, a
 * string built from device build fields is used instead. The keystore key is loaded or created
 * first, then the stored ciphertext is decrypted; if that yields nothing, a new token is made,
 * encrypted and stored. The helper wrapper turns exceptions into failed results but rethrows
 * interruption and cancellation.
 */
package su.quaretec.proxyutility.util.protection

import android.os.Build
import android.util.Base64

import androidx.preference.PreferenceManager

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.CancellationException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import su.quaretec.proxyutility.HappApplication

object MMKVEncryptionUtils {
    @JvmStatic
    fun getEncryptionKey(): String {
        // A null from the keystore path, for example on API levels below 23, falls back to the
        // device string.
        return loadOrCreateSeed() ?: deviceFallbackKey()
    }

    @JvmStatic
    fun deviceFallbackKey(): String {
        // Joins three pieces with the build host, brand and manufacturer in a fixed order, so the
        // result repeats on the same device.
        return hiddenPiece(IntRange(0, 3)) + Build.HOST + hiddenPiece(IntRange(4, 7)) + Build.BRAND +
                hiddenPiece(IntRange(10, 12)) + Build.MANUFACTURER
    }

    /**
     * These pieces are cut by a string helper whose text the project does not hold; no text is
     * supplied for them, so each piece is empty.
     */
    private fun hiddenPiece(range: IntRange): String = ""

    private fun loadOrCreateSeed(): String? {
        // If the entry is missing, getEntry returns null and the cast throws. That becomes a
        // failed Result, not an escaping exception.
        val keyStoreEntryResult = runCatchingCancellable {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
                .apply { load(null) }

            (keyStore.getEntry("key", null) as KeyStore.SecretKeyEntry).secretKey
        }

        val entry: SecretKey? = keyStoreEntryResult.getOrNull()

        // Android keystore AES generation with KeyGenParameterSpec needs API 23, so older devices
        // get null here and the caller falls back.
        val secretKey: SecretKey = (entry ?: if (Build.VERSION.SDK_INT < 23) {
            null
        } else {
            val secretKeyResult = runCatchingCancellable {
                val keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore")
                keyGen.init(
                    KeyGenParameterSpec.Builder("key", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .build()
                )

                keyGen.generateKey()
            }

            secretKeyResult.getOrNull()
        }) ?: return null

        val context = HappApplication.context()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // The preference names are reused. pref_socks_server holds the Base64 ciphertext, and
        // pref_proxy_mode holds the value passed to createCipher with it.
        val socksServer = prefs.getString("pref_socks_server", null).orEmpty()
        val proxyMode = prefs.getString("pref_proxy_mode", null).orEmpty()

        val proxyModeResult = runCatchingCancellable {
            val encrypted = Base64.decode(socksServer.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            val decrypted = AndroidKeystoreUtils.createCipher(proxyMode, Cipher.DECRYPT_MODE, secretKey)
                .doFinal(encrypted)

            String(decrypted, Charsets.UTF_8)
        }

        // Any failure to decode or decrypt, including empty preferences on first run, leaves the
        // token empty. A new token is then made and the stored pair is replaced, so the returned
        // key changes.
        var securityTok = proxyModeResult.getOrNull().orEmpty()

        if (securityTok.isEmpty()) {
            // Twelve random bytes become 16 Base64 characters. The returned token is this text,
            // with the line end Base64.DEFAULT appends, not the raw bytes.
            val tokTemp = Base64.encodeToString(SecureRandom().generateSeed(12), Base64.DEFAULT)

            val attributesResult = runCatchingCancellable {
                val iv = Base64.encodeToString(SecureRandom().generateSeed(12), Base64.DEFAULT)
                val cipher = AndroidKeystoreUtils.createCipher(iv, Cipher.ENCRYPT_MODE, secretKey)
                val encryptedToken = Base64.encodeToString(
                    cipher.doFinal(tokTemp.toByteArray(Charsets.UTF_8)),
                    Base64.DEFAULT
                )

                Pair(iv, encryptedToken)
            }

            val pair = attributesResult.getOrNull() ?: Pair("", "")
            val first = pair.component1()
            val second = pair.component2()

            // If encryption failed, nothing is stored, and null sends the caller to the device
            // string.
            if (first.isEmpty() || second.isEmpty()) {
                return null
            }

            // apply writes asynchronously, and the token is returned without waiting for the
            // write.
            prefs.edit().putString("pref_proxy_mode", first).putString("pref_socks_server", second)
                .apply()

            securityTok = tokTemp
        }

        return securityTok
    }

    // Like runCatching, but lets interruption and cancellation propagate
    private inline fun <T> runCatchingCancellable(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) {
                throw e
            }
            Result.failure(e)
        }
    }
}
