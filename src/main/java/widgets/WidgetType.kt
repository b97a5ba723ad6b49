/*
 * One kind of home-screen widget: its provider, its placed instances, how one instance is drawn,
 * and the headless task that asks JavaScript for fresh data.
 */
package widgets

import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

/** What the views are drawn for: a placed widget, which opens the app when tapped, or a preview. */
enum class PreviewLayout { WIDGET, PREVIEW }

abstract class WidgetType(
    val providerClass: Class<out AppWidgetProvider>,
    private val taskService: Class<out Service>,
) {
    /** The name JavaScript knows the widget by: its provider's simple class name. */
    val className: String = providerClass.simpleName

    /** The views of one placed widget, or of a preview when the id is INVALID_APPWIDGET_ID. */
    abstract fun views(context: Context, appWidgetId: Int, layout: PreviewLayout): RemoteViews

    fun appWidgetIds(context: Context): IntArray =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, providerClass))

    /** Redraws these instances from the stored data. */
    fun update(context: Context, ids: IntArray) {
        val manager = AppWidgetManager.getInstance(context)
        ids.forEach { manager.updateAppWidget(it, views(context, it, PreviewLayout.WIDGET)) }
    }

    /** Redraws these instances and, when [fetch] is set and some are placed, starts the task that asks JavaScript for new data. */
    fun reload(context: Context, fetch: Boolean, ids: IntArray) {
        update(context, ids)
        if (!fetch || ids.isEmpty()) return
        try {
            context.startService(
                Intent(context, taskService)
                    .putExtra("widget", className)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        } catch (e: IllegalStateException) {
            // Android refuses a service start while the app is in the background; the stored data stays drawn.
            Log.d("WidgetType", "No data task for $className now", e)
        }
    }

    protected fun RemoteViews.opensApp(context: Context, layout: PreviewLayout, viewId: Int) {
        if (layout != PreviewLayout.WIDGET) return
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
    }
}
