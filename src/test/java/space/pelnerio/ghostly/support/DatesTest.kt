package space.pelnerio.ghostly.support

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone

/** The day a chat row names for a time: today and yesterday end at the phone's own midnight. */
@RunWith(RobolectricTestRunner::class)
class DatesTest {
    @Test
    fun todayAndYesterdayEndAtLocalMidnight() {
        val zone = TimeZone.getDefault()
        try {
            // Fourteen hours ahead of UTC, the local midnight falls at 10:00 UTC.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
            val midnight = (Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis / 1000).toInt()
            assertEquals("today", Dates.getDayString(midnight + 1800))
            assertEquals("yesterday", Dates.getDayString(midnight - 1800))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
