/*
 * Gson deserializer that reads either a single JSON string or a JSON array into a
 * FlexibleStringList, keeping the string as a String or the array as a List of strings.
 */
package su.quaretec.proxyutility.util.adapters

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import su.quaretec.proxyutility.dto.FlexibleStringList

class FlexibleStringListDeserializer : JsonDeserializer<FlexibleStringList>
{
	override fun deserialize(
		json: JsonElement,
		typeOfT: Type,
		context: JsonDeserializationContext): FlexibleStringList
	{
		return FlexibleStringList().apply {
			if (json.isJsonPrimitive && json.asJsonPrimitive.isString)
			{
				value = json.asString
			}
			else if (json is JsonArray)
			{
				value = json.map { it.asString }
			}
			else
			{
				// Numbers, booleans and objects are not rejected; they just leave value null.
				value = null
			}
		}
	}
}
