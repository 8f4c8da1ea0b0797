/*
 * Maps each log output choice to the format string it passes on; AUTO and TIME both give "time".
 */
package su.quaretec.proxyutility.util.enums

enum class LogOutputFormat(val outputFormat: String) {
    AUTO("time"),
    BRIEF("brief"),
    LONG("long"),
    PROCESS("process"),
    RAW("raw"),
    TAG("tag"),
    TIME("time"),
    THREADTIME("threadtime");

    companion object {
        /**
         * Any index outside 0..7, negative included, falls back to AUTO; index 7 gives THREADTIME.
         */
        fun fromIndex(index: Int): LogOutputFormat =
            entries.getOrNull(index) ?: AUTO
    }
}
