/*
 * The screen a launcher opens when a widget is placed: the subclass's content, a preview of the
 * widget, redrawn when the subclass says that its content changed, and a save button. While it is
 * open the widget counts as being configured; saving stores the configuration, redraws the widget
 * and tells the launcher it may keep it.
 */
package widgetconfig

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.SizeF
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RemoteViews
import com.pelvivio.calendar.workShift.R
import widgets.PreviewLayout
import widgets.WidgetType

abstract class WidgetConfigureActivity : Activity() {
    protected var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
        private set

    private lateinit var preview: FrameLayout

    private val flags
        get() = getSharedPreferences("com.pelvivio.calendar.workShift.ConfigureMonthCalendarWidget", MODE_PRIVATE)

    abstract fun createContent(container: ViewGroup)

    abstract fun saveConfiguration()

    abstract fun renderPreview(layout: PreviewLayout, size: SizeF): RemoteViews

    abstract fun widgetType(): WidgetType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Leaving without saving tells the launcher to drop the widget.
        setResult(RESULT_CANCELED, result())
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return finish()
        flags.edit().putBoolean("widget_configuring_$appWidgetId", true).apply()

        val content = FrameLayout(this)
        preview = FrameLayout(this)
        val save = Button(this).apply {
            setText(R.string.widget_configure_save)
            setOnClickListener { confirm() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(content)
            addView(preview)
            addView(save)
        })
        createContent(content)
        contentChanged()
    }

    /** Redraws the preview from the content's current choices. */
    protected fun contentChanged() {
        preview.removeAllViews()
        preview.addView(renderPreview(PreviewLayout.PREVIEW, SizeF(250f, 180f)).apply(this, preview))
    }

    private fun confirm() {
        saveConfiguration()
        flags.edit().remove("widget_configuring_$appWidgetId").apply()
        widgetType().update(this, intArrayOf(appWidgetId))
        setResult(RESULT_OK, result())
        finish()
    }

    override fun onDestroy() {
        if (isFinishing) flags.edit().remove("widget_configuring_$appWidgetId").apply()
        super.onDestroy()
    }

    private fun result() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
}
