/*
 * Reads what the calendar widget draws: the stored next shift's locale and day, and today.
 */
package com.pelvivio.calendar.workShift.widgets.configure

import android.content.Context
import nextshift.NextShiftStore
import widgets.CalendarPreviewState
import widgets.WidgetRenderer
import java.time.LocalDate
import java.time.ZoneId

/** The same for every instance and size: the widget id, widget, height and code limit do not change it. */
@Suppress("UNUSED_PARAMETER")
fun readMicroState(
    context: Context,
    appWidgetId: Int,
    widget: WidgetRenderer,
    minHeightPx: Float,
    codeLimit: Int?,
): CalendarPreviewState {
    val stored = NextShiftStore.read(context)
    val zone = ZoneId.systemDefault()
    return CalendarPreviewState(
        locale = stored?.locale() ?: java.util.Locale.getDefault(),
        today = LocalDate.now(zone),
        shiftDay = stored?.shift?.startsAt()?.atZone(zone)?.toLocalDate(),
    )
}
