/*
 * Runs the alarm library's native modules under Robolectric without JavaScript: `startHost`
 * supplies the host, and `call` invokes a module method by name and collects what it sends back.
 * Each test then reads the results from Android itself. These include the stored alarm JSON in
 * device-protected preferences, the shadow AlarmManager's next alarm, and posted notifications.
 * They also cover started activities and services, and the events the host records for JS.
 * Services are not run by Robolectric's `startService`, so `ringNextAlarm` and `deliverStop` build
 * the alarm service and hand it its start intents by hand.
 */
package com.syvetec.alarm

import android.app.Activity
import android.app.AlarmManager
import android.net.Uri
import com.pelvivio.calendar.workShift.MainActivity
import com.syvetec.alarm.impl.utils.activity.StartForResultContentProvider
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.runtime.ReactHostImpl
import com.pelvivio.calendar.workShift.callReactMethod
import com.pelvivio.calendar.workShift.events
import com.pelvivio.calendar.workShift.startHost
import com.syvetec.alarm.impl.data.alarms.ReactAlarmFactoryImpl
import com.syvetec.alarm.impl.presentation.activity.ReactAlarmActivity
import com.syvetec.alarm.impl.utils.log.LoggerImpl
import kotlinx.serialization.json.Json
import com.syvetec.alarm.impl.presentation.services.ReactAlarmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration
import java.time.Instant

/**
 * Builds one alarm as the module's JSON. Ring time and snooze limit can be varied, and the snooze
 * length is fixed at 300000 ms, which the snooze tests expect as now plus 300 s.
 * `snoozeButtonText` is null here, yet the notification test expects a "Snooze" action.
 */
fun alarmJson(id: String, at: String, snoozeLimit: Int = 2, ringMs: Long = 60_000) =
    """{"alarmDateTime":"$at","schedule":{"id":"s1","title":"Team A"},"shift":{"id":"sh-$id","title":"Morning"},""" +
        """"alarm":{"id":"$id","name":"Wake $id","snoozeButtonText":null,"turnOffButtonText":"Stop","settings":""" +
        """{"volume":0.8,"vibration":true,"ringtone":null,"ringDuration":$ringMs,"snoozeLimit":$snoozeLimit,"snooze":300000}}}"""

/** Fires the alarm clock that is set, and runs the alarm service that it starts. */
internal fun ringNextAlarm(): ReactAlarmService {
    val app = RuntimeEnvironment.getApplication()
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    // The `!!` makes this fail at once if no alarm clock has been set beforehand.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
    // Lets the receiver that the fired alarm reaches run, so the service start is recorded before
    // it is read.
    shadowOf(Looper.getMainLooper()).idle()
    val intent = shadowOf(app).nextStartedService
    assertEquals(ReactAlarmService::class.java.name, intent.component!!.className)
    // The service is built and started by hand with start id 1; `deliverStop` later uses id 2 for
    // the second start.
    return Robolectric.buildService(ReactAlarmService::class.java, intent).create().startCommand(0, 1).get()
}

@RunWith(RobolectricTestRunner::class)
class AlarmLibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: ReactHostImpl
    /**
     * A getter, so each use reads the shadow of the current AlarmManager.
     */
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Also a getter, so it re-reads preferences after every module call; it is null once the
     * "alarms" key is gone.
     */
    private val stored get() = app.createDeviceProtectedStorageContext()
        .getSharedPreferences("alarm_sdk_preferences", 0).getString("alarms", null)

    @Before
    fun start() {
        host = startHost()
        // Gives every media source a 3000 ms clip with no preparation delay, so the ringtone
        // player can be prepared without registering each source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    /**
     * Returns the values the method answers with; the list may fill later, as the ringtone test
     * shows, so it is read after the looper has run.
     */
    private fun call(module: String, method: String, vararg args: Any?) =
        callReactMethod(host.getNativeModule(module)!!, method, *args)

    /**
     * With the default 0 this only runs tasks already due; a positive value also moves the main
     * looper's clock ahead.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Hands a stop that the receiver sent with startService to the running service. */
    private fun deliverStop(service: ReactAlarmService) {
        // Lets the stop's sender run and record its `startService`.
        idle()
        // Robolectric does not pass a second start to a running service, so the recorded intent is
        // handed over with start id 2.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        idle()
    }

    @Test
    fun alarmModuleKeepsAlarmsAndSetsTheAlarmClock() {
        val a1 = alarmJson("a1", "2031-01-02T06:00:00Z")
        val a2 = alarmJson("a2", "2031-01-03T06:00:00Z")
        // The module answers an add with the single value "{}".
        assertEquals(listOf("{}"), call("AlarmModule", "onAddAlarms", "[$a1,$a2]"))
        assertTrue(stored!!.contains("\"a1\"") && stored!!.contains("\"a2\""))
        // Removal takes one alarm's JSON, not an array.
        call("AlarmModule", "onRemoveAlarms", a1)
        assertFalse(stored!!.contains("\"a1\""))
        call("AlarmModule", "onClearAlarms")
        // Clearing removes the key itself, not just its contents.
        assertNull(stored)

        val answer = call("AlarmModule", "onSetAlarm", a1).single() as ReadableMap
        assertEquals(mapOf("value" to "success"), answer.toHashMap())
        // The alarm clock is set to the alarm's own time, in epoch milliseconds.
        assertEquals(Instant.parse("2031-01-02T06:00:00Z").toEpochMilli(), alarmManager.peekNextScheduledAlarm()!!.triggerAtTime)
        // JSON whose "alarm" is not an object gives "error", while a null alarm gives "cancel" and
        // removes the alarm clock.
        assertEquals(mapOf("value" to "error"), (call("AlarmModule", "onSetAlarm", "{\"alarm\":1}").single() as ReadableMap).toHashMap())
        assertEquals(mapOf("value" to "cancel"), (call("AlarmModule", "onSetAlarm", null).single() as ReadableMap).toHashMap())
        assertNull(alarmManager.peekNextScheduledAlarm())
        assertEquals(listOf("1.0.0"), call("AlarmSdkVersionModule", "getAlarmSdkVersion"))
    }

    @Test
    fun ringtonePickerOpensOnTheActivityInFrontAndAnswersWithThePickedFile() {
        // Registers `StartForResultContentProvider` before any picker is asked for.
        Robolectric.setupContentProvider(StartForResultContentProvider::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No answer is given while the picker is open; it arrives only after the activity gets its
        // result.
        val answers = call("AlarmModule", "onGetRingtoneUri", "[\"audio/mpeg\"]")
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals(listOf("audio/mpeg"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertTrue(answers.isEmpty())

        // Hands the activity a picked file as its result; the idle that follows lets the answer
        // reach the list.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/audio/7")))
        idle()
        assertEquals(listOf("content://media/audio/7"), answers)
    }

    @Test
    fun aPickerOpenOnTheAlarmScreenOutlivesTheScreensRecreation() {
        Robolectric.setupContentProvider(StartForResultContentProvider::class.java)
        // The `!!` fails the test if this JSON does not parse to an alarm.
        val alarm = ReactAlarmFactoryImpl(Json, LoggerImpl(app)).createReactAlarm(alarmJson("a1", "2031-01-02T06:00:00Z"))!!
        val screen = Robolectric.buildActivity(ReactAlarmActivity::class.java, ReactAlarmActivity.newIntent(app, alarm)).setup()
        call("AlarmModule", "onGetRingtoneUri", "[\"audio/mpeg\"]")
        // With the alarm screen in front, the picker is started from it, not from another
        // activity.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(screen.get()).nextStartedActivityForResult.intent.action)
        screen.recreate()
        // The recreated screen starts no second picker.
        assertNull(shadowOf(screen.get()).nextStartedActivityForResult)
    }

    @Test
    fun permissionsModuleOpensSettingsAndChecksThem() {
        call("PermissionsModule", "requestIgnoreBatteryOptimizationPermission")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:${app.packageName}", opened.dataString)
        // No vendor screen on this device: nothing opens.
        call("PermissionsModule", "startXiaomiAutoStartManagementActivity")
        assertNull(shadowOf(app).nextStartedActivity)
        // Under Robolectric's defaults both checks answer false.
        assertEquals(listOf(false), call("PermissionsModule", "checkIgnoreBatteryOptimizationPermission"))
        assertEquals(listOf(false), call("PermissionsModule", "checkManageOverlayPermission"))
    }

    @Test
    fun shareLogsSharesTheLogFileThroughTheFileProvider() {
        call("AlarmShareModule", "shareLogs")
        val shared = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Only the path up to the last slash is compared, so the log file's own name may change.
        assertEquals("content://${app.packageName}.FileProvider/logs/", uri.toString().substringBeforeLast('/') + "/")
    }

    @Test
    fun aRingingAlarmSnoozedOnItsScreenReachesJs() {
        // Events are collected from here on, so the test sees only what this ring sends.
        val events = host.events()
        // Marks JS as ready. `withoutJsASnoozeFallsBackToStorageAndSchedulesTheSnoozedAlarm` skips
        // this and so takes the storage path instead.
        call("AlarmModule", "onReady")
        call("AlarmModule", "onSetAlarm", alarmJson("a1", "2031-01-02T06:00:00Z"))
        val service = ringNextAlarm()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The snooze action comes first, which the storage test relies on when it takes
        // `actions[0]`.
        assertEquals(listOf("Snooze", "Stop"), notification.actions.map { it.title.toString() })
        // While ringing, a wake lock is held and the vibrator runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // The pattern loops from index 1 until the alarm stops.
        assertEquals(1, shadowOf(app.getSystemService(Vibrator::class.java)).repeat)

        // Opens the alarm screen from the intent inside the notification's full-screen
        // PendingIntent.
        val screen = Robolectric.buildActivity(ReactAlarmActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent).setup()
        assertEquals("Wake a1", screen.get().findViewById<TextView>(R.id.alarm_name_text_view).text)
        screen.get().findViewById<TextView>(R.id.snooze_button).performClick()
        assertTrue(screen.get().isFinishing)
        // The screen is taken through to destroy before the stop is delivered to the service.
        screen.pause().stop().destroy()
        deliverStop(service)

        // After the stop, the wake lock is released and the notification is gone.
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        val (name, data) = events.single()
        assertEquals("onRequestAlarm", name)
        val request = (data as ReadableMap).toHashMap()
        assertEquals("snooze", request["operationType"])
        // The event's "alarm" holds the whole alarm JSON, whose own "alarm" object has the id.
        assertEquals("a1", ((request["alarm"] as Map<*, *>)["alarm"] as Map<*, *>)["id"])
    }

    @Test
    fun withoutJsASnoozeFallsBackToStorageAndSchedulesTheSnoozedAlarm() {
        // With a limit of 1, this alarm has exactly one snooze left.
        val a1 = alarmJson("a1", "2031-01-02T06:00:00Z", snoozeLimit = 1)
        call("AlarmModule", "onAddAlarms", "[$a1,${alarmJson("a2", "2031-01-03T06:00:00Z")}]")
        call("AlarmModule", "onSetAlarm", a1)
        val service = ringNextAlarm()
        val snooze = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().actions[0]
        // Fires the snooze action's PendingIntent, as a tap on the notification would.
        snooze.actionIntent.send()
        deliverStop(service)
        // Right after the stop, no alarm clock is set yet.
        assertNull(alarmManager.peekNextScheduledAlarm())

        // After 5 s of looper time, the snoozed alarm has been scheduled. It comes first because
        // a2 is set for the next day.
        idle(5_000)
        val snoozedTo = alarmManager.peekNextScheduledAlarm()!!.triggerAtTime
        val expected = Instant.now().plusSeconds(300).toEpochMilli()
        // Allows a minute either side of now plus 300 s.
        assertTrue("snoozed to $snoozedTo", Math.abs(snoozedTo - expected) < 60_000)
        // The snooze used the last one that the alarm had.
        assertTrue(stored!!.contains("\"snoozeLimit\":0"))
    }

    @Test
    fun afterBootTheAlarmIsRequestedFromJsOrElseTheNextStoredOneIsSet() {
        call("AlarmModule", "onAddAlarms", "[${alarmJson("old", "2020-01-02T06:00:00Z")},${alarmJson("a2", "2031-01-03T06:00:00Z")}]")
        // A time change makes the library look at the stored alarms again.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        idle(5_000)
        // The expired alarm is dropped, and the next one is set.
        assertEquals(Instant.parse("2031-01-03T06:00:00Z").toEpochMilli(), alarmManager.peekNextScheduledAlarm()!!.triggerAtTime)
        assertFalse(stored!!.contains("\"old\""))

        // Events are collected only from here, so the time-change step above sends nothing into
        // this list.
        val events = host.events()
        call("AlarmModule", "onReady")
        // With JS marked ready, boot leads to one request to JS with no data, as the next assert
        // shows.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(listOf("onRequestAlarm" to null), events)
    }
}
