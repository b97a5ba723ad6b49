/*
 * The calendar widget's provider: each update redraws the instances and asks JavaScript for data.
 */
package widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class CalendarWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        renderer.reload(context, true, appWidgetIds)
    }

    companion object {
        val renderer = WidgetRenderer()
    }
}
