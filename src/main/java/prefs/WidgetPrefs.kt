/*
 * Reads what the calendar's configure screen stored for one widget.
 */
package prefs

import android.content.Context
import widgets.DisplayMode

/** The display mode stored for this widget, AUTO when none is. */
fun readWidgetDisplayMode(context: Context, appWidgetId: Int): DisplayMode {
    val key = context.getSharedPreferences("com.pelvivio.calendar.workShift.ConfigureMonthCalendarWidget", Context.MODE_PRIVATE)
        .getString("widget_configure_display_mode_$appWidgetId", null)
    return DisplayMode.entries.firstOrNull { it.key == key } ?: DisplayMode.AUTO
}
