/*
 * Supplies a Gson type token for deserializing lists of RouteSettingsCache.
 */
package su.quaretec.proxyutility.util

import com.google.gson.reflect.TypeToken
import su.quaretec.proxyutility.dto.RouteSettingsCache
import java.util.ArrayList

class RouteSettingsCacheListType : TypeToken<ArrayList<RouteSettingsCache>>()
