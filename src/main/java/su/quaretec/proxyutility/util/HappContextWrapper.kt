/*
 * Builds a Context whose resources use a chosen locale and returns it inside a plain
 * ContextWrapper. The constructor is protected, so callers go through wrap.
 */
package su.quaretec.proxyutility.util

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class HappContextWrapper protected constructor() : ContextWrapper(null) {
    companion object {
        fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            val configuration = context.resources.configuration
            val configured = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(newLocale)
                val newLocaleList = LocaleList(newLocale)
                // On API 24 and later this also replaces the process-wide default LocaleList, not
                // just this context's.
                LocaleList.setDefault(newLocaleList)
                configuration.setLocales(newLocaleList)
                context.createConfigurationContext(configuration)
            } else {
                configuration.setLocale(newLocale)
                context.createConfigurationContext(configuration)
            }
            return ContextWrapper(configured)
        }
    }
}
