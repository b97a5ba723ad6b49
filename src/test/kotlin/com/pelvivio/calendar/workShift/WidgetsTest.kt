/*
 * Drives the widget side of the app through WidgetsModule, called as JavaScript would, and through
 * widgets that Robolectric's AppWidgetManager shadow places. writeNextShift validates a JSON
 * payload and stores it where NextShiftStore reads it back. It also redraws the next-shift and
 * calendar widgets and drives the live-update notification. A calendar widget's display mode and
 * pin markers live in the configure SharedPreferences, where each mode is keyed by widget id. Some
 * redraws run on WidgetExecutor, so tests that read widgets after an asynchronous step first
 * submit an empty task there and wait on it.
 */
package com.pelvivio.calendar.workShift

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelvivio.calendar.workShift.widgets.NextShiftWidget
import com.pelvivio.calendar.workShift.widgets.configure.CalendarConfigure
import nextshift.NextShiftStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.readWidgetDisplayMode
import widgets.CalendarPreviewState
import widgets.CalendarWidget
import widgets.DisplayMode
import widgets.PreviewLayout
import widgets.WidgetExecutor
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * startHost gives a running React host whose native modules the tests call.
     */
    private val host = startHost()
    private val module = host.getNativeModule("WidgetsModule")!!
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Mode 0 is the private mode; the same file holds each widget's display mode and the pin
     * request markers.
     */
    private val configurePrefs = app.getSharedPreferences("com.pelvivio.calendar.workShift.ConfigureMonthCalendarWidget", 0)

    /**
     * Places a widget of that provider and returns its new id.
     */
    private fun place(provider: Class<out AppWidgetProvider>) = widgets.createWidget(provider, android.R.layout.simple_list_item_1)

    /** The texts that a placed widget shows. */
    private fun shown(id: Int) = widgets.getViewFor(id).texts()

    /**
     * Builds the JSON that writeNextShift takes: a locale tag, the liveUpdate flag and a shift
     * with a title and an ISO-8601 UTC start.
     */
    private fun payload(locale: String, title: String, liveUpdate: Boolean = false) =
        """{"locale":"$locale","liveUpdate":$liveUpdate,"shift":{"title":"$title","start":"2027-01-04T06:00:00Z"}}"""

    /**
     * A rejected promise answers with a single map, and this returns its "code".
     */
    private fun rejection(method: String, argument: Any?) = (callReactMethod(module, method, argument).single() as Map<*, *>)["code"]

    @Test
    fun theNextShiftIsStoredAndDrawnAndTheCalendarFollowsItsLocale() {
        val calendar = place(CalendarWidget::class.java)
        val nextShift = place(NextShiftWidget::class.java)

        // The promise resolves with "written", and both placed widgets are redrawn from the
        // payload.
        assertEquals(listOf("written"), callReactMethod(module, "writeNextShift", payload("en-GB", "Morning")))
        assertEquals("Morning", shown(nextShift)[0])
        assertTrue(shown(calendar)[1].startsWith(" Mo"))

        // The same locale leaves the calendar as it was, another one redraws it.
        configurePrefs.edit().putString("widget_configure_display_mode_$calendar", "week").commit()
        // The mode saved just above is week, yet the calendar keeps its month rows, because with
        // the locale unchanged it is not redrawn.
        callReactMethod(module, "writeNextShift", payload("en-GB", "Late"))
        assertEquals("Late", shown(nextShift)[0])
        assertTrue(shown(calendar)[1].lines().size > 2)
        // A new locale redraws the calendar in the saved week mode: a German header over one week
        // row, so two lines.
        callReactMethod(module, "writeNextShift", payload("de-DE", "Spät"))
        assertTrue(shown(calendar)[1].startsWith(" Mo  Di"))
        assertEquals(2, shown(calendar)[1].lines().size)
    }

    @Test
    fun aPayloadThatIsNoNextShiftIsRejectedAndNotStored() {
        // A valid shift is stored first, so the last assertion shows that no bad payload replaced
        // it.
        callReactMethod(module, "writeNextShift", payload("en-GB", "Morning"))
        // The cases are text that is not JSON, a shift without a start, and a start that is not a
        // timestamp.
        for (bad in listOf("not json", """{"shift":{"title":"X"}}""", """{"shift":{"title":"X","start":"tomorrow"}}""")) {
            // The payload is passed as the assertion message, so a failure names the case.
            assertEquals(bad, "INVALID_PAYLOAD", rejection("writeNextShift", bad))
        }
        assertEquals("Morning", NextShiftStore.read(app)!!.shift!!.title)
    }

    @Test
    fun pinsKnownWidgetsWhereTheLauncherCan() {
        // Before the launcher supports pinning, requestPin resolves false instead of rejecting.
        assertEquals(listOf(false), callReactMethod(module, "requestPin", "CalendarWidget"))
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(listOf(true), callReactMethod(module, "isPinSupported"))
        assertEquals(listOf(true), callReactMethod(module, "requestPin", "NextShiftWidget"))
        // A pin request that went through leaves a marker keyed by the widget's class name.
        assertTrue(configurePrefs.contains("pin_requested_NextShiftWidget"))
        // A name that is not one of the app's widgets is rejected with UNKNOWN_WIDGET.
        assertEquals("UNKNOWN_WIDGET", rejection("requestPin", "ClockWidget"))
    }

    @Test
    fun theConfigureScreenSavesTheModeAndRedrawsItsWidget() {
        // Two calendar widgets are placed, and the configure screen is opened for the first.
        val id = place(CalendarWidget::class.java)
        place(CalendarWidget::class.java)
        val screen = Robolectric.buildActivity(
            CalendarConfigure::class.java,
            Intent(app, CalendarConfigure::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        ).setup()
        // While the screen configures one of the two widgets, widgetCount gives 1; once the screen
        // is destroyed it gives 2.
        assertEquals(listOf(1), callReactMethod(module, "widgetCount", "CalendarWidget"))

        val root = screen.get().window.decorView
        // Counts the lines of the preview's days text: a header plus one row per week.
        fun previewRows() = root.findViewById<TextView>(R.id.days).text.lines().size
        assertTrue(previewRows() > 2)
        // The mode buttons are found by tag, and WEEK shrinks the preview to a header and one
        // week.
        root.findViewWithTag<View>("WEEK").performClick()
        assertEquals(2, previewRows())
        // The save button is found by its label, and single() also checks that only one view shows
        // it.
        ArrayList<View>().also { root.findViewsWithText(it, app.getString(R.string.widget_configure_save), View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

        val result = shadowOf(screen.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result carries the configured widget's id back, as a configure activity's result
        // must.
        assertEquals(id, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals(DisplayMode.WEEK, readWidgetDisplayMode(app, id))
        // Saving also redraws that widget in week mode.
        assertEquals(2, shown(id)[1].lines().size)
        screen.destroy()
        assertEquals(listOf(2), callReactMethod(module, "widgetCount", "CalendarWidget"))
    }

    @Test
    fun displayModesAndSizes() {
        // A widget with no saved mode reads AUTO; once "month" is saved it reads MONTH.
        assertEquals(DisplayMode.AUTO, readWidgetDisplayMode(app, 9))
        configurePrefs.edit().putString("widget_configure_display_mode_9", "month").commit()
        assertEquals(DisplayMode.MONTH, readWidgetDisplayMode(app, 9))

        // In the expected rows the first date appears in brackets, [10], and the second is
        // starred, 11*.
        val state = CalendarPreviewState(Locale.UK, LocalDate.of(2027, 2, 10), LocalDate.of(2027, 2, 11))
        fun rows(mode: DisplayMode, minHeight: Float?): List<String> {
            // Renders the preview at 250 by 180 and inflates the RemoteViews so that the days text
            // can be read.
            val views = CalendarWidget.renderer.buildViews(app, PreviewLayout.PREVIEW, SizeF(250f, 180f), mode, state, minHeight)
            val view = views.apply(app, null) as ViewGroup
            return (view.findViewById<TextView>(R.id.days)).text.lines()
        }
        // With a minimum height of 100, AUTO shows only the week that holds the marked dates.
        assertEquals(listOf(" Mo  Tu  We  Th  Fr  Sa  Su", "  8   9 [10] 11* 12  13  14"), rows(DisplayMode.AUTO, 100f))
        // Without a minimum height there are five lines: February 2027 starts on a Monday and has
        // 28 days, so a header sits over four full weeks.
        assertEquals(5, rows(DisplayMode.AUTO, null).size)
        // WEEK keeps two lines even when 300 of height is available.
        assertEquals(2, rows(DisplayMode.WEEK, 300f).size)
    }

    @Test
    fun theLiveUpdateFollowsItsSettingAndTheStoredShift() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A payload asking for the live update shows nothing while the setting is off.
        callReactMethod(module, "writeNextShift", payload("en-GB", "Night", liveUpdate = true))
        assertEquals(0, notifications.allNotifications.size)

        // Enabling the setting shows the notification at once, built from the stored shift's
        // title.
        callReactMethod(module, "setShiftLiveUpdateEnabled", true)
        val shown = notifications.allNotifications.single()
        assertEquals("Night", shown.extras.getString("android.title"))
        assertEquals(mapOf("enabled" to true, "notificationsEnabled" to true), (callReactMethod(module, "getShiftLiveUpdateStatus").single() as com.facebook.react.bridge.ReadableMap).toHashMap())

        // The user dismisses it once and hides it once: both are counted, and hidden it stays away until enabled again.
        shown.deleteIntent.send()
        // The hide action is found by its localized title; idling afterwards lets the app handle
        // both sent intents.
        shown.actions.single { it.title.toString() == app.getString(R.string.shift_live_update_hide) }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Once hidden, writing the same shift again shows nothing.
        callReactMethod(module, "writeNextShift", payload("en-GB", "Night", liveUpdate = true))
        assertEquals(0, notifications.allNotifications.size)
        // The counts are handed over and reset, so the second call gives zeros.
        assertEquals(mapOf("hide" to 1, "dismiss" to 1), (callReactMethod(module, "takeShiftLiveUpdateHideCounts").single() as com.facebook.react.bridge.ReadableMap).toHashMap())
        assertEquals(mapOf("hide" to 0, "dismiss" to 0), (callReactMethod(module, "takeShiftLiveUpdateHideCounts").single() as com.facebook.react.bridge.ReadableMap).toHashMap())
        // Enabling again brings the notification back, and disabling removes it.
        callReactMethod(module, "setShiftLiveUpdateEnabled", true)
        assertEquals(1, notifications.allNotifications.size)
        callReactMethod(module, "setShiftLiveUpdateEnabled", false)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun reloadAsksJavaScriptForDataAndTheTasksEndRedrawsTheWidgets() {
        val calendar = place(CalendarWidget::class.java)
        val nextShift = place(NextShiftWidget::class.java)
        // Placing the widgets asked for data already.
        generateSequence { shadowOf(app).nextStartedService }.count()
        callReactMethod(module, "reloadCalendar")
        val start = shadowOf(app).nextStartedService
        assertEquals(WidgetTaskService::class.java.name, start.component!!.className)
        // The reload asks for data for the calendar widget's id only.
        assertEquals(calendar, start.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.single())

        val events = host.events()
        // Running the service emits one task to JavaScript, whose id is read from the event's map.
        Robolectric.buildService(WidgetTaskService::class.java, start).create().startCommand(0, 1)
        val taskId = (events.single().second as com.facebook.react.bridge.ReadableMap).toHashMap()["taskId"]
        // What JavaScript's task stores shows once the task has ended.
        File(app.filesDir, "next_shift.json").writeText(payload("en-GB", "Early"))
        // Ending the task makes the widgets redraw from the file just written, once
        // WidgetExecutor's queued work is waited on.
        callReactMethod(host.getNativeModule("HeadlessJsTaskSupport")!!, "notifyTaskFinished", taskId)
        WidgetExecutor.executor.submit {}.get()
        assertEquals("Early", shown(nextShift)[0])
    }

    @Test
    fun restoreRunsAgainLaterInTheBackground() {
        // Creating the startup provider runs the androidx.startup initializers, which also
        // initialize WorkManager before getInstance is called.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // restore resolves with null and enqueues two unique works, named by their delays 15 and
        // 60.
        assertEquals(listOf(null), callReactMethod(module, "restore"))
        val work = WorkManager.getInstance(app)
        // Reads the state of the single work enqueued under the unique name for that delay.
        fun state(delay: Int) = work.getWorkInfosForUniqueWork("widget-restore-$delay").get().single().state
        assertEquals(WorkInfo.State.ENQUEUED, state(15))
        assertEquals(WorkInfo.State.ENQUEUED, state(60))

        // WorkManager counts the delay on the wall clock and runs the work from the main looper.
        val deadline = System.currentTimeMillis() + 25_000
        // Polls for at most 25 seconds of real time, sleeping and idling the main looper in 100 ms
        // steps, until the shorter work succeeds.
        while (state(15) != WorkInfo.State.SUCCEEDED && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state(15))
        // The longer work has not finished by then.
        assertFalse(state(60).isFinished)
    }
}
