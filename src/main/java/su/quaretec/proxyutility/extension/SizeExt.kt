package su.quaretec.proxyutility.extension

import java.util.Locale

private val SIZE_UNITS = arrayOf("B", "KB", "MB", "GB", "TB", "PB")

/**
 * The value in its largest unit of 1024: the scaled value, the unit, and the unit's exponent (0 for
 * bytes).
 */
fun unitScale(value: Long): Triple<Double, String, Int> {
    var scaled = value.toDouble()
    var exponent = 0
    while (scaled >= 1024.0 && exponent < SIZE_UNITS.lastIndex) {
        scaled /= 1024.0
        exponent++
    }
    return Triple(scaled, SIZE_UNITS[exponent], exponent)
}

/** For example 1536 gives "1.50 KB". */
fun Long.formatBytes(): String {
    val (scaled, unit, _) = unitScale(this)
    return String.format(Locale.US, "%.2f %s", scaled, unit)
}

fun Long.formatFileSize(): String = formatBytes()

/** Bytes per second, for example "1.50 KB/s". */
fun Long.toSpeedString(): String = formatBytes() + "/s"
