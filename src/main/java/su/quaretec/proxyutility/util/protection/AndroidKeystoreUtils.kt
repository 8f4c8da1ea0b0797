/*
 * Builds an AES/GCM/NoPadding cipher for the given mode and key, using a Base64-decoded IV and a
 * 128-bit tag; interruption and cancellation propagate, other init failures are ignored.
 */
package su.quaretec.proxyutility.util.protection

import android.util.Base64
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AndroidKeystoreUtils {

    fun createCipher(iv: String, mode: Int, secretKey: SecretKey): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").also { cipher: Cipher ->
            runCatching { cipher.init(mode, secretKey, GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT))) }
                .onFailure { if (it is InterruptedException || it is CancellationException) throw it }
        }
}
