/*
 * Formats Unix timestamps given in seconds into localized labels. The labels are "today",
 * "yesterday", or day plus month name, with an optional 24-hour time. Labels and month names are
 * loaded once from resources in `init`. Day comparisons use `toDays`, which counts local days, so
 * "yesterday" means the previous local calendar day rather than the previous 24 hours.
 */
package space.pelnerio.ghostly.support

import android.annotation.SuppressLint
import java.util.Calendar
import java.util.TimeZone
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.R

object Dates {

    const val COMPARE_UNDEFINED = 0
    const val COMPARE_EQUAL = 1
    const val COMPARE_YESTERDAY = 2
    const val COMPARE_TOMORROW = 3
    const val COMPARE_LATER = 4
    const val COMPARE_OLDER = 5

    @SuppressLint("ConstantLocale")
    private lateinit var stringsMonth: Array<String>

    private lateinit var stringToday: String
    private lateinit var stringYesterday: String
    private lateinit var stringAt: String

    /**
     * Runs on first access to `Dates`, so `App.context` must already be non-null by then or `init`
     * throws.
     */
    init {
        init()
    }

    /**
     * The result is `time1`'s day minus `time2`'s day. Callers pass the current time first, so 1
     * means the timestamp fell on the previous local day and 2 or more means an earlier day.
     */
    private fun compareDays(time1: Int, time2: Int): Int = when (toDays(time1) - toDays(time2)) {
        0 -> COMPARE_EQUAL
        1 -> COMPARE_YESTERDAY
        -1 -> COMPARE_TOMORROW
        in (Int.MIN_VALUE..-2) -> COMPARE_LATER
        in 2..Int.MAX_VALUE -> COMPARE_OLDER
        else -> COMPARE_UNDEFINED
    }

    /**
     * Whole days since the epoch by integer division after adding the zone's offset at that time,
     * so day boundaries are local midnights like the times shown, e.g. 90000 / 86400 = 1 in UTC.
     */
    private fun toDays(seconds: Int): Int = (seconds + TimeZone.getDefault().getOffset(seconds * 1000L) / 1000) / 86400 //60 * 60 * 24

    fun formatDate(timestamp: Int): String {
        val calendar = Calendar.getInstance().also { it.timeInMillis = timestamp * 1000L }
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]

        // Example: a timestamp from the previous local day at 9:05 becomes the yesterday string,
        // then the "at" string, then 09:05. A timestamp from three days back uses the date and
        // month name instead.
        var day = when(compareDays((System.currentTimeMillis() / 1000).toInt(), timestamp)) {
            COMPARE_EQUAL -> stringToday
            COMPARE_YESTERDAY -> stringYesterday

            else -> "${calendar[Calendar.DATE]} ${stringsMonth[calendar[Calendar.MONTH]]}"
        }

        // Hours and minutes below 10 get a leading zero, so 9 and 5 print as 09:05.
        day = "$day $stringAt ${if (hour < 10) "0$hour" else hour}:${if (minute < 10) "0$minute" else minute}"

        return day
    }

    fun formatShortDate(timestamp: Int): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp * 1000L
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]

        return "${if (hour < 10) "0$hour" else hour}:${if (minute < 10) "0$minute" else minute}"
    }

    fun getDayString(timestamp: Int): String {
        val calendar = Calendar.getInstance().also { it.timeInMillis = timestamp * 1000L }

        // Uses the same day choice as `formatDate`, but without the time suffix.
        return when(compareDays((System.currentTimeMillis() / 1000).toInt(), timestamp)) {
            COMPARE_EQUAL -> stringToday
            COMPARE_YESTERDAY -> stringYesterday

            else -> "${calendar[Calendar.DATE]} ${stringsMonth[calendar[Calendar.MONTH]]}"
        }
    }

    fun getDayTimestamp(timestamp: Int): Int {
        // The local day's number times 86400, equal for times on the same local day, e.g. 90000
        // gives 86400 in UTC.
        return toDays(timestamp) * 86400
    }

    /**
     * Public, so calling it again reloads the strings from `App.context`, for example after the
     * locale changes.
     */
    fun init() {
        App.context!!.also {
            stringToday = it.getString(R.string.today)
            stringYesterday = it.getString(R.string.yesterday)
            stringAt = it.getString(R.string.at)

            stringsMonth = it.resources.getStringArray(R.array.month)
        }
    }
}
