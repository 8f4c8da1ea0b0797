package su.quaretec.proxyutility.extension

import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Base64

import su.quaretec.proxyutility.util.Utils

/**
 * Malformed input makes decode throw; that becomes null, while cancellation and interruption still
 * propagate.
 */
fun decodeBase64(encoded: String, flags: Int): String? = runCatchingNonCancellation {
	String(Base64.decode(encoded, flags))
}.getOrNull()

/**
 * UTF-8 on both ends: toByteArray here and String(bytes) in decodeBase64.
 */
fun String.encodeBase64(flags: Int): String = Base64.encodeToString(this.toByteArray(), flags)

fun String.fromHtmlCompat(): Spanned =
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		/**
		 * Legacy mode gives the same block spacing as the deprecated call below.
		 */
		Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
	else @Suppress("DEPRECATION") // backward compatability
		Html.fromHtml(this)

/**
 * Parses the URL fragment part.
 * Fragment is the part after the # symbol, that is usually used as an alias.
 */
fun Uri.getDecodedFragment(): String? =
	fragment?.let(Utils::urlDecode)

/**
 * Parses the given IPv4 address string to int array of length 4.
 *
 * @return IntArray of 4 octets, or null if the address is invalid
 */
fun String.parseIpv4() = split('.')
	.takeIf { it.size == 4 }
	?.mapNotNull { it.toIntOrNull()?.takeIf { octet -> octet in 0..255 } }
	?.takeIf { it.size == 4 }
	?.toIntArray()

/**
 * A body meta line "#name: value" as (name, value); null for any other line.
 */
fun String.retrieveMetaParameter(): Pair<String, String>? =
	takeIf { it.startsWith("#") && it.contains(':') }
		?.let { it.substring(1).substringBefore(':').trim() to it.substringAfter(':').trim() }
		?.takeIf { it.first.isNotEmpty() }
