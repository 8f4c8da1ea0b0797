/*
 * Holds two RSA private keys as Base64 PKCS#8 text, one per MODE, and decrypts RSA ciphertexts
 * with them. The init block fills index 0 of each list by AES-GCM-decrypting embedded data through
 * EncryptedSubUtils.decryptAesGcm; touching that object also runs its own init, which decrypts ten
 * more entries. appendImageToKey can append text pulled from a drawable to index 0, and
 * getPrivateKey parses whatever string is there on every call. regenerateKeys replaces the entries
 * with random UUID text, after which decryptRsa returns an empty string.
 */
package su.quaretec.proxyutility.util.protection

import android.graphics.BitmapFactory
import android.os.Parcelable
import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.parcelize.Parcelize
import su.quaretec.proxyutility.HappApplication

object EncryptedSubUrlUtils {

    @Parcelize
    enum class MODE : Parcelable {
        RSA_1024,
        RSA_4096,
    }

    /**
     * Gets exactly one element from init, at index 0; a failed decryption stores "" there.
     */
    val keys1024: ArrayList<String> = arrayListOf()
    val keys4096: ArrayList<String> = arrayListOf()

    /**
     * key is a drawable resource id; the list for mode must already hold index 0, or this throws
     * IndexOutOfBoundsException.
     */
    fun appendImageToKey(key: Int, mode: MODE) {
        // inScaled = false keeps the decoded pixels at their stored density, so the extraction
        // reads the image's own pixel values rather than resampled ones.
        val options = BitmapFactory.Options().apply { inScaled = false }
        val bitmap = BitmapFactory.decodeResource(HappApplication.context().resources, key, options)
        // Throws NullPointerException if the resource does not decode or no text is extracted.
        val str = ImageSteganographyUtils.extractHiddenText(bitmap, bitmap!!.width, bitmap.height)!!
        when (mode) {
            MODE.RSA_1024 -> keys1024[0] += str
            MODE.RSA_4096 -> keys4096[0] += str
        }
    }

    /**
     * Decodes the Base64 ciphertext, decrypts it with PKCS#1 padding and trims the text; any
     * failure, including a key that will not parse, yields "".
     */
    fun decryptRsa(ciphertext: String, mode: MODE): String =
        runCatching {
            Cipher.getInstance("RSA/ECB/PKCS1Padding")
                .apply {
                    init(Cipher.DECRYPT_MODE, getPrivateKey(mode))
                }
                .let {
                    // The bytes become a String using the platform default charset.
                    String(it.doFinal(Base64.decode(ciphertext.toByteArray(), Base64.DEFAULT)))
                }
                .trim()
        }.onFailure { if (it is InterruptedException || it is CancellationException) throw it }
            .getOrDefault("")

    /**
     * Parses the stored key on every call and throws on malformed Base64 or PKCS#8; decryptRsa
     * catches this, direct callers must.
     */
    @Suppress("misc")
    fun getPrivateKey(mode: MODE): PrivateKey =
        KeyFactory.getInstance("RSA").generatePrivate(
            PKCS8EncodedKeySpec(
                Base64.decode(
                    when (mode) {
                        MODE.RSA_1024 -> keys1024[0]
                        MODE.RSA_4096 -> keys4096[0]
                    },
                    Base64.DEFAULT,
                ),
            ),
        )

    /** Overwrites the stored key material with random values. */
    fun regenerateKeys() {
        // Each entry is replaced in place, so list sizes stay the same and index 0 still exists
        // for later calls.
        for (i in keys1024.indices) {
            keys1024[i] = UUID.randomUUID().toString()
        }
        for (i in keys4096.indices) {
            keys4096[i] = UUID.randomUUID().toString()
        }
    }

    init {
        val datas = listOf(
            "oW9WeqrvvgCexWC5NCGQ+a61XPV8QD8r60aMiMkAaZWBqx6g2162QkhdEZ4BFpRnfl+8Uqg73P9niLiXrMyHOCFzi8ofGg7SRPReVP5aJl3ZM6LZWf+R3ppKPj4FS1Qc6KY9VXuk4pKd7JoOdlAu8Q0wlJsvuqYyjQKC6wOHFHnc5yhoXAlsabmCa6d3UNLiujkxPMWv5UfcMJuw9tJO7D+QwjFXqOm7afg3h+HhutA+Nrb6hK+Rwk5nlhO+ZXPI1Vp17fJ4GnGkoUhP8iH6DBvtrsmjICsEhsjZzn4vt72TtA4cJZpaSLJUexeYlS1l5KC1pqSxUMP1/IZGErlWrHverHl8n16nKJxlACbIfWFoohxBosVKbn0lHVt5r8M6zlknDhH1IYdOHqFNMDlFCzISKw3G0Lj2APnLgjKMsNjm7OOoupIX8hnoMIbAlkDM5/gFYSOUnJV3cIHBG/1obfhHC/uXpu0zAJnnVATSEtCCQOFoxiVuxe7sXVZzRJChm3wm6t1kRoZXqnuZtnaPNIppUFAHvtFDdNdnu4v0GEyob63cQedjP96K8A==",
            "fj6YDo9CxYHHL/v97ysx2e+T7oiASBelxMqn/CKRhZrFSbzlEFNcqg2Yty8gypsI1PfP8r3YnsSov63kKcPZCSONL5JO4l+a/Pa/4gDANyx52mFnHApUfxrkXTlZ+7D8kD32CLurifYTCS7Id68tylIenhPIxOgQDVIZXOJ7sKcyaAXIaRDl4Ar1av8OUHo+buAdHNb/vGukGH0/LHkoWArMl3CBhnrZsf2X1xc7pYbL8kPeuIg5tXQGvIX5RhyGyqfeaKaH2khdwrQd3JjIAGYAZnDNfLSPORagqlDnMuayPoQGcGmiNH1oNm/jG7tM997lvvyeSOUyQIsWYFaL4FxpQsYdm48hI2mEhmHNqgsH104FkliCgxJcSOborN4qwLJarH1fmnx3kXWUfzhj2jzBttQhffI5KiqgasGGvE1wyCJNe1vl9cErJeD3gMlGLS1eKK9lUr3P1GsnHVjgF8ydJAQKKvGb3wM5BrhTAT2J6zj2xlnF5am1MLN5f9iA/FpP1pysqgyTOAxnQbJxGLNmVJTCPmmYU21mZDUdcP6Fdl/FvL4RzfuUTYUOj7pcrlfKsmXJRism/+d/yEiafe36Yk3xwEfmZ0pUS16wg3OSOk6DJPNi79n/Jaj6SjersIu9B1i/2tZF9QVKxkkcvDK7Ma5PAwW6s/OTOqwLMwDmcbFoSzGw1VPuV1FsCBif9VQLRYvKq5GexXbSXjbR9Vx9blp3HgmrrHJ/cnJsQsyzmeonLlxVq7kzG57Lp44UbXAtOCrC42/RUz7tcWsDa3iiqZCylId0CRAjIBsIQihrK018jFMiyx0raIpwRER8sN/7pdgr8szVc9ba8CDQOgRACtArgw2K9ANfe8+X9RdcmlMF1xFB/qCFQTuizmP28+G+GsUWLEaW4nQzcjtBKqF7TpqHoY0gwh01FOAmtTnugelIsC+XMMPcqj2qhNbsZTGPSfjBDtxc6Ms2rBdW28xlVFNmm3F9J5FjwVcq/NUsDRTcK9UNxzZODURbr3qO3e46pR8bq9jdsfiWziyqQDuTZzWvRMFuUbXSW8yqGYuC3e7/81ajxrrp3t5ARohPYrH6a/U5WmRWkY43tdgIj4VSc6nvdCT5tcexUa362Gbt9jpWYwQFWyk7y48zT3rFn4lFC+FUSIJm23eWHXZ3PcgF7kn0Cru/1p0ZxeDKpSkKmq3slGNMkKrnhAH8kIJFZ96diRBJntHU7TdGEPzfQq7j8n8SWZ6OSG7yYRYBbbPplAJSz9I0L9/11p9B46hhW6Gr3azKpEq5BzaSEi+XpknOb36PLm/PWnrp3wGnegR7tD0BvqzAsdoUjHvvNkdJZ6KFXE2GoxKsIEvdhM6ZU72ud7tTdmlLiYMVYxDwASkX414lfqZAg7ADCAAplRpvQyIgIpsgeVXzDjkDtxJSThgPz+iCDrC7EjfXKOZg8Ksh+0WgIyNzbKs9BYCFoNv6jMgfuNqFnPIjP0KE/lvOdzMpmgo9ZOhuMyHYD++zgxL8r3DtLYfJoxLI0XDXJ8QLBNcgBLm5+aC53xZYDoQqo291UN3ueu/4hGUlXU6xOra9p5C/BofIn/U9zvbN4R3cfD0KGspIAtTjEJS2XrooPjv548PbuMfXTpniGMcnXi3aicdp1Sh6ULiVxl0j1QYMk722bmkagEnOYscCraSnqWkgbvcW/SPwrdCEhgHhD2k14MKVnDyYdkyhGuNS9ui+ps5jEe63EK8b86Xom68OVXXP94RGAb1QQ8jWv9UlSfmFTrNZCEzjW+43JDSoH9bZgcCFXivIVooHfOv1eX382tA1gxnAGHpb62WDCatYYAHEKjhkuvUt6g2+e6CRfUEm43TPtBBvGBrotFC8nzsA3YxJJdKoa/EK+kWEM7tg7G64Uh7oOY9lVxwn7W59d46fntCjKq0VeLr/i4DTqLc9IzROnjDL4ZWmMKCUldf9+EzoEDhxlu36eOU4kCPc+w+MQaLJ/u6pORXif89PfwiILdzjIb2hrBNp73R0VFwPDMc92jjpClDVqFiSC650u/BvlrnsnokSKhFwGK5A9cGNC/HiKOxLXiAwusqteXJnzbMOCR1wWwFgAUMJpW72OMucW0nhkRBvR1tzaJcIvCEMigZwZUwLHpGQS63Gu2xwgycbNiYFi7CN8eUYf8lK/m30gPHhqI5jdRIby+3SkViWtdQRclDtkDbeVkNr+ugygVXNwS/ZvmNOYHCEyw9L0e6fqPXvk1/Gq7LKAgavdGqx0BlYVGMan7sAsHfysSgp/RXHmLADA04f9aHN8A28gtUhUsmeoB5NR4lXGo8mjGZGelvA9e19XnHFtYQ47zwgi2q8wKjQU4/PcOnlne3JwBgkYutLAEInzLtlH2jdwjWiqcJpO4vXpJn5Oc1v6eofSqEdX4pYxGL4B8rKayX1mAON+9h4LVClJhxFyYhnR4IJoEiXRFOFmhGjcCes8QxrVTQWLAUqWT9Stjp2tpXuX8J/+0BLgued4eLjFxwiAwt4AA==",
        )
        val aesKeys = listOf(
            "b5d62fee7403e23b",
            "fa74ab508b7f9b82",
        )
        val tags = listOf(
            "r757AWPB+3JV0X1Mq81Nxw==",
            "kqLrKPLECNX9o/HMY7+aFw==",
        )
        // i = 0 gives 0 % 2 == 0, so the first entry goes to keys1024; i = 1 goes to keys4096.
        repeat(2) { i ->
            EncryptedSubUtils.decryptAesGcm(datas[i], aesKeys[i], tags[i]).let { text ->
                when (i % 2) {
                    0 -> keys1024.add(text)
                    else -> keys4096.add(text)
                }
            }
        }
    }
}
