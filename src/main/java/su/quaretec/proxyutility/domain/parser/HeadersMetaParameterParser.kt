package su.quaretec.proxyutility.domain.parser

import com.google.gson.Gson
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import su.quaretec.proxyutility.dto.MetaParams
import su.quaretec.proxyutility.dto.SubscriptionUserInfo
import su.quaretec.proxyutility.util.Utils

/**
 * Meta params from (name, value) pairs: a subscription's response headers or its body's meta
 * lines. A name matches the MetaParams field it spells, ignoring case, '-' and '_'
 * (profile-title, subscription-userinfo, provider-id...). A value "base64:..." is decoded first.
 * Text fields take the value as it is, subscription-userinfo "upload=1; download=2; total=3;
 * expire=4", every other field its JSON form (true, 12, REAL, ["a","b"], {"packets":"tlshello"}).
 * Unknown names and values that do not parse are skipped.
 */
class HeadersMetaParameterParser {

    fun isMetaParameter(name: String): Boolean = fields.containsKey(key(name))

    /**
     * null when no pair sets a param.
     */
    fun parse(params: List<Pair<String, String>>): MetaParams? {
        var result: MetaParams? = null
        for ((name, raw) in params) {
            val field = fields[key(name)] ?: continue
            val text = if (raw.startsWith("base64:")) Utils.decode(raw.removePrefix("base64:")) else raw
            val value = runCatching {
                when (field.type) {
                    String::class.java -> text
                    SubscriptionUserInfo::class.java -> userInfo(text)
                    else -> gson.fromJson<Any>(text, field.genericType)
                }
            }.getOrNull() ?: continue
            field.set(result ?: MetaParams().also { result = it }, value)
        }
        return result
    }

    private fun userInfo(text: String): SubscriptionUserInfo {
        val values = text.split(';').filter { it.isNotBlank() }
            .associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=').trim().toLong() }
        return SubscriptionUserInfo(values["upload"] ?: -1L, values["download"] ?: -1L, values["total"] ?: -1L, values["expire"] ?: 0L)
    }

    private companion object {
        val gson = Gson()

        fun key(name: String) = name.lowercase().filter { it != '-' && it != '_' }

        val fields: Map<String, Field> = MetaParams::class.java.declaredFields
            .filterNot { Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }
            .associateBy { key(it.name) }
    }
}
