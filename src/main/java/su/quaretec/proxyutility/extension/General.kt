package su.quaretec.proxyutility.extension

import android.content.Context
import su.quaretec.proxyutility.dto.enums.EConfigType

/** The protocol's name as the list shows it, for example "VLESS". */
fun EConfigType.configTypeName(context: Context): String = name
