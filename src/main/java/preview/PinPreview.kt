/*
 * What the launcher shows of a widget while the user decides to pin it.
 */
package preview

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import widgets.PreviewLayout
import widgets.WidgetType

fun buildPinPreview(context: Context, widget: WidgetType): RemoteViews =
    widget.views(context, AppWidgetManager.INVALID_APPWIDGET_ID, PreviewLayout.PREVIEW)
