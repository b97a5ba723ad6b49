/*
 * Starts MainActivity on a started React host and checks its state after setup: resumed, the app's
 * fragment factory installed, the splash dialog showing, and the native modules registered in a
 * fixed order. A second test places a calendar widget and checks that resuming the activity both
 * broadcasts a widget update and starts the data task for that widget.
 */
package com.pelvivio.calendar.workShift

import android.appwidget.AppWidgetManager
import androidx.lifecycle.Lifecycle
import bootsplash.BootSplashState
import com.facebook.react.runtime.ReactHostImpl
import fragments.AppFragmentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import widgets.CalendarWidget

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithEveryModuleAndReachesResumedBehindTheSplash() {
        // The host is started before the activity is built; startHost also clears state that
        // earlier tests leave in Kotlin objects.
        startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertTrue(activity.supportFragmentManager.fragmentFactory is AppFragmentFactory)
        assertTrue(BootSplashState.dialog!!.isShowing)
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val modules = (app.reactHost as ReactHostImpl).nativeModules.map { it.getName() }
        // The list is compared in order, so adding, removing or reordering a module changes this
        // expectation.
        assertEquals(
            listOf(
                "HeadlessJsTaskSupport", "AlarmRingtone", "AppInstalled", "BroadcastSender", "FileSystem",
                "PlayBillingConfig", "SettingsModule", "ShiftIcon", "SystemBoldTextModule", "PeldaVan", "WidgetsModule",
                "AlarmModule", "PermissionsModule", "AlarmShareModule", "AlarmSdkVersionModule",
            ),
            modules,
        )
    }

    @Test
    fun onResumeEveryPlacedWidgetRedrawsAndAsksForItsData() {
        startHost()
        val app = RuntimeEnvironment.getApplication()
        // Without this, Robolectric lists no widget providers, and the placed widget would not be
        // found among the provider's ids.
        installWidgetProviders(app)
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CalendarWidget::class.java, android.R.layout.simple_list_item_1)
        // Placing the widget asked for data already.
        generateSequence { shadowOf(app).nextStartedService }.count()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Exactly one update broadcast is expected. It must be addressed to the calendar provider
        // and name only the new widget.
        val update = shadowOf(app).broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(CalendarWidget::class.java.name, update.component!!.className)
        assertEquals(listOf(id), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        // The service starts from placing the widget were drained above, so this one was caused by
        // the activity's resume.
        val task = shadowOf(app).nextStartedService
        assertEquals(WidgetTaskService::class.java.name, task.component!!.className)
        assertEquals(listOf(id), task.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
    }
}
