/*
 * Reads calendar settings of the system's default locale.
 */
package support

import java.util.Calendar
import java.util.Locale

object SystemCalendarInfo {
    /**
     * The first day of the week as Calendar numbers it (1 Sunday to 7 Saturday). The first day
     * depends on the region, so a default locale that names no country gives null.
     */
    fun firstDayOfWeek(): Int? {
        val locale = Locale.getDefault()
        if (locale.country.isEmpty()) return null
        return Calendar.getInstance(locale).firstDayOfWeek
    }
}
