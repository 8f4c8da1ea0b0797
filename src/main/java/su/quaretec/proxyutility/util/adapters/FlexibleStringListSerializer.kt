/*
 * Gson serializer that writes a FlexibleStringList's value back out as a bare JSON string or, via
 * the context, as a JSON array.
 */
package su.quaretec.proxyutility.util.adapters

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import su.quaretec.proxyutility.dto.FlexibleStringList

class FlexibleStringListSerializer : JsonSerializer<FlexibleStringList>
{
	override fun serialize(
		src: FlexibleStringList?,
		typeOfSrc: Type,
		context: JsonSerializationContext): JsonElement
	{
		// A null wrapper or a value of any other type becomes JSON null.
		return when (val v = src?.value)
		{
			is String -> JsonPrimitive(v)
			is List<*> -> context.serialize(v)
			else -> JsonNull.INSTANCE
		}
	}
}
