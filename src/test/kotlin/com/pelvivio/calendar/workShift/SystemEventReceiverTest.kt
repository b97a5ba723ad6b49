/*
 * Tests SystemEventReceiver and AsyncStorageReader. Boot and time zone broadcasts become starts of
 * NotificationTaskService carrying a source extra. When the start is refused, a crash report is
 * logged only if the flag JavaScript stored reads as true. The reader returns a value from the
 * RKStorage database, or null when the database, the table or the key is absent. Crash reports are
 * counted as ShadowLog entries under the FirebaseCrashlytics tag.
 */
package com.pelvivio.calendar.workShift

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.AsyncStorageReader

@RunWith(RobolectricTestRunner::class)
class SystemEventReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The AsyncStorage key whose stored value decides whether a refused start is reported.
     */
    private val flag = "alarm:allPermissionsGranted"

    /** A context whose service starts are refused, as Android does for a background start. */
    private val refusing = object : ContextWrapper(app) {
        // Throws the IllegalStateException that Android raises for a disallowed background start,
        // so the receiver takes its failure path.
        override fun startService(service: Intent): ComponentName = throw IllegalStateException("Not allowed to start service")
    }

    @Test
    fun systemEventsStartTheNotificationTaskWithTheirSource() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        // Idling the main looper lets the manifest receiver handle both broadcasts before the
        // started services are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // Drains Robolectric's queue of started services in order and keeps the source extra of
        // each notification task start.
        val sources = generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == NotificationTaskService::class.java.name }
            .map { it.getStringExtra("source") }.toList()
        assertEquals(listOf("boot", "timezoneChanged"), sources)

        // Screen on is not an event the receiver acts on, so no service is queued.
        SystemEventReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aRefusedStartIsReportedOnlyWhenTheStoredFlagIsTrue() {
        // Stores the flag (null removes it), clears the log, delivers boot to the refusing context
        // and counts the crash log lines that follow.
        fun crashReports(stored: String?): Int {
            storeInAsyncStorage(app, flag, stored)
            ShadowLog.clear()
            SystemEventReceiver().onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))
            return ShadowLog.getLogsForTag("FirebaseCrashlytics").size
        }

        // " TRUE " counts as true, so the stored value is compared trimmed and without regard to
        // case, while "yes" does not count.
        assertTrue(crashReports(" TRUE ") > 0)
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg == "key source=boot" })
        assertEquals(0, crashReports("false"))
        assertEquals(0, crashReports("yes"))
        assertEquals(0, crashReports(null))
        // The log was cleared before the last call, so its one remaining receiver entry shows the
        // flag it read as null.
        assertTrue(ShadowLog.getLogsForTag("SystemEventReceiver").single().msg.endsWith("=null"))
    }

    @Test
    fun readsWhatJavaScriptStoredAndNullWhenItIsMissing() {
        assertNull(AsyncStorageReader.read(app, flag))
        // An empty database without the storage table still reads as null rather than throwing.
        app.openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null).close()
        assertNull(AsyncStorageReader.read(app, flag))
        storeInAsyncStorage(app, "other", "1")
        assertNull(AsyncStorageReader.read(app, flag))
        // Quotes and apostrophes come back unchanged.
        storeInAsyncStorage(app, flag, "it's \"true\"")
        assertEquals("it's \"true\"", AsyncStorageReader.read(app, flag))
    }
}
