/*
 * The next-shift widget's provider and renderer: the shift that JavaScript stored with
 * writeNextShift, its title and start in the stored locale, or that there is none.
 */
package com.pelvivio.calendar.workShift.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import com.pelvivio.calendar.workShift.NextShiftTaskService
import com.pelvivio.calendar.workShift.R
import nextshift.NextShift
import nextshift.NextShiftStore
import widgets.PreviewLayout
import widgets.WidgetType
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The provider itself only forwards each update request, with the ids the system passes, to the
 * shared renderer. The true flag's effect lies inside WidgetType.reload.
 */
class NextShiftWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        renderer.reload(context, true, appWidgetIds)
    }

    companion object {
        /**
         * One renderer serves every instance. views ignores appWidgetId, so every placed
         * next-shift widget shows the same stored shift.
         */
        val renderer: WidgetType = object : WidgetType(NextShiftWidget::class.java, NextShiftTaskService::class.java) {
            override fun views(context: Context, appWidgetId: Int, layout: PreviewLayout): RemoteViews {
                // A missing file, or one that no longer parses, makes read return null. The empty
                // NextShift then gives no shift and the default locale, so the title shows the
                // "none" string and the time stays empty.
                val stored = NextShiftStore.read(context) ?: NextShift()
                val shift = stored.shift
                return RemoteViews(context.packageName, R.layout.widget_next_shift).apply {
                    setTextViewText(R.id.title, shift?.title ?: context.getString(R.string.next_shift_none))
                    setTextViewText(
                        R.id.time,
                        shift?.let {
                            // Medium date with short time, in the stored locale, at the device's
                            // current zone. For example, a start of "2027-01-04T06:00:00Z" on a
                            // device at UTC+1 renders as 07:00 on 4 January.
                            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                                .withLocale(stored.locale())
                                .format(it.startsAt().atZone(ZoneId.systemDefault()))
                        } ?: "",
                    )
                    opensApp(context, layout, R.id.title)
                }
            }
        }
    }
}
