/*
 * The calendar widget's renderer: the current month, or only the current week, as a text grid in
 * the stored locale, today in brackets and the next shift's day starred.
 */
package widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.SizeF
import android.widget.RemoteViews
import com.pelvivio.calendar.workShift.R
import com.pelvivio.calendar.workShift.WidgetTaskService
import com.pelvivio.calendar.workShift.widgets.configure.readMicroState
import prefs.readWidgetDisplayMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/** How much of the month the calendar shows; the key is what is stored. AUTO shows the week alone on a low widget. */
enum class DisplayMode(val key: String) {
    AUTO("auto"),
    MONTH("month"),
    WEEK("week"),
}

/** What the calendar draws: the locale, today, and the day of the next shift if there is one. */
class CalendarPreviewState(val locale: Locale, val today: LocalDate, val shiftDay: LocalDate?)

class WidgetRenderer : WidgetType(CalendarWidget::class.java, WidgetTaskService::class.java) {

    override fun views(context: Context, appWidgetId: Int, layout: PreviewLayout): RemoteViews {
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).takeIf { it > 0 }?.toFloat()
        val state = readMicroState(context, appWidgetId, this, minHeight ?: 0f, null)
        return buildViews(context, layout, SizeF(250f, 180f), readWidgetDisplayMode(context, appWidgetId), state, minHeight)
    }

    /** The views for this mode; AUTO takes the minimum height if known, else the size, and shows the week alone below 110 dp. */
    fun buildViews(
        context: Context,
        layout: PreviewLayout,
        size: SizeF,
        mode: DisplayMode,
        state: CalendarPreviewState,
        minHeight: Float?,
    ): RemoteViews {
        val weekOnly = when (mode) {
            DisplayMode.AUTO -> (minHeight ?: size.height) < 110f
            DisplayMode.MONTH -> false
            DisplayMode.WEEK -> true
        }
        val month = YearMonth.from(state.today)
        return RemoteViews(context.packageName, R.layout.widget_calendar).apply {
            setTextViewText(R.id.title, month.format(DateTimeFormatter.ofPattern("LLLL yyyy", state.locale)))
            setTextViewText(R.id.days, grid(state, month, weekOnly))
            opensApp(context, layout, R.id.title)
        }
    }

    private fun grid(state: CalendarPreviewState, month: YearMonth, weekOnly: Boolean): String {
        val firstDay = WeekFields.of(state.locale).firstDayOfWeek
        val start = (if (weekOnly) state.today else month.atDay(1)).with(TemporalAdjusters.previousOrSame(firstDay))
        val end = if (weekOnly) start.plusDays(6) else month.atEndOfMonth()
        val header = (0L..6L).joinToString("") {
            start.plusDays(it).dayOfWeek.getDisplayName(TextStyle.SHORT, state.locale).take(2).padStart(3).padEnd(4)
        }
        val weeks = generateSequence(start) { it.plusWeeks(1) }.takeWhile { !it.isAfter(end) }.map { week ->
            (0L..6L).joinToString("") { offset ->
                val day = week.plusDays(offset)
                val number = day.dayOfMonth.toString().padStart(2)
                when {
                    !weekOnly && day.month != month.month -> "    "
                    day == state.today -> "[$number]"
                    day == state.shiftDay -> " $number*"
                    else -> " $number "
                }
            }
        }
        return (sequenceOf(header) + weeks).joinToString("\n") { it.trimEnd() }
    }
}
