/*
 * Covers rules of the alarm library that `AlarmLibraryTest` leaves out. These are how alarm JSON
 * is turned into values for JS, what a ring that runs out of time sends or stores, and which
 * volume keys end the alarm screen. The ring tests set a 200 ms ring and wait it out with
 * `letTheRingTimeOut`, which mixes real sleeps with main-looper time. Each test starts its own
 * host.
 */
package com.syvetec.alarm

import android.os.Looper
import android.view.KeyEvent
import com.facebook.react.bridge.ReadableMap
import com.pelvivio.calendar.workShift.callReactMethod
import com.pelvivio.calendar.workShift.events
import com.pelvivio.calendar.workShift.startHost
import android.app.AlarmManager
import android.app.NotificationManager
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.domain.ReactObject
import com.syvetec.alarm.impl.domain.ReactObjectFactoryImpl
import com.syvetec.alarm.impl.domain.StopOperation
import com.syvetec.alarm.impl.presentation.activity.ReactAlarmActivity
import com.syvetec.alarm.impl.presentation.services.ReactAlarmService
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class AlarmRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The ring timer runs in real time: lets a 200 ms ring run out. */
    private fun letTheRingTimeOut() = repeat(20) {
        // Each round sleeps 50 ms in real time, then runs 50 ms of main-looper time. Twenty rounds
        // give 1000 ms of each, five times the 200 ms ring.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun jsonForJsKeepsItsTypesAndOnlyObjectsBecomeMaps() {
        val factory = ReactObjectFactoryImpl(Json)
        // 3000000000 does not fit an Int, so it must come back as a Long; 5 stays an Int and "5"
        // stays a String.
        val map = factory.createReactObject("""{"i":5,"l":3000000000,"s":"5","b":true,"d":1.5,"n":null,"a":[1,{"x":"y"}]}""")
        assertEquals(
            mapOf("i" to 5, "l" to 3000000000L, "s" to "5", "b" to true, "d" to 1.5, "n" to null, "a" to listOf(1, mapOf("x" to "y"))),
            (map.value as ReadableMap).toHashMap(),
        )
        // A top-level array is not turned into a map; its raw text comes back as a String.
        assertEquals(ReactObject.String("[1]"), factory.createReactObject("[1]"))
        // JSON that does not parse comes back unchanged as a String.
        assertEquals(ReactObject.String("{bad"), factory.createReactObject("{bad"))
    }

    @Test
    fun aRingWithNoSnoozeLeftTimesOutAsTurnOff() {
        val host = startHost()
        val events = host.events()
        // JS is marked ready, so the timeout reaches JS as an event.
        callReactMethod(host.getNativeModule("AlarmModule")!!, "onReady")
        // Snooze limit 0 and a 200 ms ring: the ring runs out with no snooze left.
        callReactMethod(host.getNativeModule("AlarmModule")!!, "onSetAlarm", alarmJson("a1", "2031-01-02T06:00:00Z", snoozeLimit = 0, ringMs = 200))
        ringNextAlarm()
        letTheRingTimeOut()
        // The timed-out ring stops the service.
        assertFalse(ReactAlarmService.isRunning())
        // With no snooze left, running out of time is sent as "turn_off".
        assertEquals("turn_off", ((events.single().second as ReadableMap).toHashMap())["operationType"])
    }

    @Test
    fun anAlarmWithUnlimitedSnoozesTimesOutAsSnoozeAndKeepsItsLimitInStorage() {
        val host = startHost()
        val module = host.getNativeModule("AlarmModule")!!
        // No onReady is called here, so the timeout goes to the stored alarm, not to JS.
        val a1 = alarmJson("a1", "2031-01-02T06:00:00Z", snoozeLimit = ReactAlarm.SNOOZE_UNLIMITED, ringMs = 200)
        callReactMethod(module, "onAddAlarms", "[$a1]")
        callReactMethod(module, "onSetAlarm", a1)
        ringNextAlarm()
        val snooze = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().actions[0]
        // An unlimited alarm still offers a snooze action.
        assertNotNull(snooze.actionIntent)
        letTheRingTimeOut()
        assertFalse(ReactAlarmService.isRunning())
        // Gives the snooze 5 s of looper time to be scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val snoozedTo = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtTime
        assertTrue("snoozed to $snoozedTo", Math.abs(snoozedTo - Instant.now().plusSeconds(300).toEpochMilli()) < 60_000)
        val stored = app.createDeviceProtectedStorageContext().getSharedPreferences("alarm_sdk_preferences", 0).getString("alarms", null)
        // The stored limit stays -1, while a counted limit goes down by one per snooze.
        assertTrue(stored!!.contains("\"snoozeLimit\":-1"))
    }

    @Test
    fun volumeKeysEndTheAlarmScreenOnlyWhenTheAlarmGivesThemAStop() {
        startHost()
        val json = alarmJson("a1", "2031-01-02T06:00:00Z")
            .replace("\"snooze\":300000", "\"snooze\":300000,\"actions\":{\"volume_up\":\"none\",\"volume_down\":\"snooze\"}")
        val alarm = com.syvetec.alarm.impl.data.alarms.ReactAlarmFactoryImpl(Json, com.syvetec.alarm.impl.utils.log.LoggerImpl(app))
            .createReactAlarm(json)!!
        val screen = Robolectric.buildActivity(ReactAlarmActivity::class.java, ReactAlarmActivity.newIntent(app, alarm)).setup()

        // A key mapped to "none" is not consumed, and the screen stays open.
        assertFalse(screen.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        assertFalse(screen.get().isFinishing)
        // A key mapped to a stop is consumed, and the screen finishes.
        assertTrue(screen.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        // The stop is taken from the last broadcast the screen sent, under the "STOP_OPERATION"
        // extra.
        val stop = shadowOf(app).broadcastIntents.last().extras!!.getParcelable("STOP_OPERATION", StopOperation::class.java)!!
        assertEquals(StopOperation.Type.SNOOZE, stop.type)
    }
}
