/*
 * A task on the application context. Kind 2, run when the app comes to the front or its
 * configuration changes, asks every home-screen widget of the app to redraw, so that the widgets
 * follow the data, theme and language that the app now has.
 */
package sync

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

class ContextTask(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 2) return
        val manager = AppWidgetManager.getInstance(context) ?: return
        for (info in manager.getInstalledProvidersForPackage(context.packageName, null)) {
            val ids = manager.getAppWidgetIds(info.provider)
            if (ids.isEmpty()) continue
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        }
    }
}
