/*
 * Configuration screen for the calendar widget. createContent loads the stored display mode and
 * binds it to a radio group, whose listener keeps displayMode current. renderPreview draws the
 * widget from that mode and a lazily read preview state. saveConfiguration stores the chosen mode.
 * displayMode is volatile so that the preview and save calls see the latest value the listener
 * wrote, whatever thread they run on.
 */
package com.pelvivio.calendar.workShift.widgets.configure

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.RemoteViews
import android.widget.TextView

import com.pelvivio.calendar.workShift.R

import prefs.readWidgetDisplayMode

import widgetconfig.WidgetConfigureActivity

import widgets.CalendarPreviewState
import widgets.CalendarWidget
import widgets.DisplayMode
import widgets.PreviewLayout
import widgets.WidgetRenderer
import widgets.WidgetType

class CalendarConfigure : WidgetConfigureActivity() {
   val widget: WidgetRenderer = CalendarWidget.renderer
   /**
    * Read once, on the first preview, with the appWidgetId current at that time, and reused for
    * every later render.
    */
   private val stateLazy: Lazy<CalendarPreviewState> =
      lazy {
         readMicroState(
            context = this,
            appWidgetId = appWidgetId,
            widget = widget,
            minHeightPx = 0f,
            codeLimit = null,
         )
      }
   @Volatile
   var displayMode: DisplayMode = DisplayMode.AUTO

   override fun createContent(container: ViewGroup) {
      // Loaded before the views are inflated so that the initial radio check reflects the saved
      // mode.
      displayMode = readWidgetDisplayMode(this, appWidgetId)
      val view = layoutInflater.inflate(R.layout.widget_configure_calendar, container, true)
      val group = view.findViewById<RadioGroup>(R.id.group)

      view.findViewById<TextView>(R.id.hint).text =
         SpannableStringBuilder(getString(R.string.calendar_configure_message)).apply {
            append('\n')
            // start marks where the optional text begins, so the three spans style only that
            // second line; at 0.875, 16sp text renders at 14sp.
            val start = length
            append(getString(R.string.calendar_configure_optional))
            val color = getColor(R.color.widget_text_secondary)
            setSpan(RelativeSizeSpan(0.875f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(color), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(TypefaceSpan("sans-serif"), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
         }
      // Each radio button is tagged with the name of its display mode.
      group.check(group.findViewWithTag<View>(displayMode.name).id)
      // A tag must equal a DisplayMode name exactly, otherwise valueOf throws.
      group.setOnCheckedChangeListener { _, checkedId ->
         displayMode = DisplayMode.valueOf(group.findViewById<View>(checkedId).tag as String)
         contentChanged()
      }
   }

   override fun saveConfiguration() {
      val id = appWidgetId
      val mode = displayMode
      // Stores mode.key rather than the enum name, under a per-widget key in the same file that
      // holds pin timestamps and configuring flags.
      getSharedPreferences("com.pelvivio.calendar.workShift.ConfigureMonthCalendarWidget", MODE_PRIVATE)
         .edit()
         .putString("widget_configure_display_mode_$id", mode.key)
         .apply()
   }

   override fun renderPreview(layout: PreviewLayout, size: SizeF): RemoteViews {
      val mode = displayMode
      val state = stateLazy.value
      // With no options, Bundle.EMPTY makes both reads return 0, so minSize ends up null.
      val options = AppWidgetManager.getInstance(this).getAppWidgetOptions(appWidgetId) ?: Bundle.EMPTY
      val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
      val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
      // Both dimensions must be positive. For example, 250 by 110 passes a height of 110, while a
      // height of 0 passes null.
      val minSize = if (minWidth > 0 && minHeight > 0) {
         SizeF(minWidth.toFloat(), minHeight.toFloat())
      } else {
         null
      }
      return widget.buildViews(this, layout, size, mode, state, minSize?.height)
   }

   /**
    * Returns the same renderer used for previews.
    */
   override fun widgetType(): WidgetType =
      widget
}
