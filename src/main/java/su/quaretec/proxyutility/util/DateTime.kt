/*
 * Formats a millisecond epoch timestamp as a numeric date, optionally with time, according to the
 * app locale. Persian ("fa") goes through an ICU PersianCalendar and String.format. Chinese uses
 * year-month-day and other languages use day.month.year, both through kotlinx-datetime patterns.
 * isWithTime adds hours and minutes and isSeconds adds seconds; the receiver is read as
 * milliseconds in every branch.
 */
package su.quaretec.proxyutility.util

import com.ghasemkiani.util.icu.PersianCalendar
import com.ibm.icu.util.Calendar
import com.ibm.icu.util.ULocale
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.toJavaInstant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime

@OptIn(ExperimentalTime::class, FormatStringsInDatetimeFormats::class)
fun Long.formatTimestamp(
    isSeconds: Boolean = false,
    timeZone: TimeZone = try {
        // Evaluated on each call that omits timeZone.
        TimeZone.currentSystemDefault()
    } catch (e: Throwable) {
        // interruption and cancellation are passed on, any other failure falls back to UTC
        if (e is InterruptedException || e is CancellationException) throw e
        TimeZone.UTC
    },
    isWithTime: Boolean = true,
): String {
    val locale: Locale = Utils.getAppLocale()
    return if (locale.language == "fa") {
        val instant = Instant.fromEpochMilliseconds(this)
        // Round-trips to the same millisecond value held in the receiver.
        val javaDate = Date.from(instant.toJavaInstant())

        // Uses ICU's default time zone, so the timeZone parameter has no effect on Persian output.
        val calendar = PersianCalendar(
            com.ibm.icu.util.TimeZone.getDefault(),
            ULocale.getDefault()
        ).apply {
            timeInMillis = javaDate.time
        }

        // Fields are not zero-padded, so minute 7 prints as 7. The trailing space here plus the
        // one added below leave two spaces before the time.
        var format = "%d.%d.%d "
        if (isWithTime) {
            format += " "
            format += "%d:%d"
            if (isSeconds) {
                format += ":%d"
            }
        }
        // Arguments beyond the format's specifiers are ignored, so one argument list serves the
        // date-only, minutes and seconds forms.
        String.format(
            locale,
            format,
            calendar[Calendar.DAY_OF_MONTH],
            // the calendar's month is zero-based
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.YEAR],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            calendar[Calendar.SECOND],
        )
    } else {
        val format = when (locale.language) {
            "zh" -> LocalDateTime.Format {
                var format = "yyyy-MM-dd"
                if (isWithTime) {
                    format += " "
                    format += "HH:mm"
                    if (isSeconds) {
                        format += ":ss"
                    }
                }
                byUnicodePattern(format)
            }

            else -> LocalDateTime.Format {
                var format = "dd.MM.yyyy"
                if (isWithTime) {
                    format += " "
                    format += "HH:mm"
                    if (isSeconds) {
                        format += ":ss"
                    }
                }
                byUnicodePattern(format)
            }
        }

        // The instant is converted to wall-clock time in timeZone before the pattern is applied.
        format.format(Instant.fromEpochMilliseconds(this).toLocalDateTime(timeZone))
    }
}
