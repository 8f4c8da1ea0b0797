package su.quaretec.proxyutility.extension

import java.util.Locale

/** Bytes per second as text: "512 B/s", "1.5 KB/s", "2.0 MB/s". */
fun Long.toSpeedString(): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$this B/s" else String.format(Locale.US, "%.1f %s/s", value, units[unit])
}
