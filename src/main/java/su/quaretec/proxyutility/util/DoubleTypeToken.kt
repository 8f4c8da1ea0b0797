/*
 * Gives Gson a TypeToken capturing Double, for typed JSON deserialization.
 */
package su.quaretec.proxyutility.util

import com.google.gson.reflect.TypeToken

class DoubleTypeToken : TypeToken<Double>()
