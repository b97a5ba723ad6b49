/*
 * Redraws every placed widget from the data that JavaScript has just stored.
 */
package widgetupdate

import android.content.Context
import widgets.WidgetSync

class WidgetUpdateTask(private val context: Context) : () -> Unit {
    override fun invoke() = WidgetSync.restoreAll(context, false)
}
