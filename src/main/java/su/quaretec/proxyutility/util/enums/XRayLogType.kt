/*
 * Maps each log level to the level string it passes on; AUTO and DEBUG both give "debug".
 */
package su.quaretec.proxyutility.util.enums

enum class XRayLogType(val format: String) {
    AUTO("debug"),
    DEBUG("debug"),
    INFO("info"),
    WARNING("warning"),
    ERROR("error"),
    NONE("none");

    companion object {
        /**
         * Any index outside 0..5 falls back to AUTO.
         */
        fun fromIndex(index: Int): XRayLogType =
            entries.getOrNull(index) ?: AUTO
    }
}
