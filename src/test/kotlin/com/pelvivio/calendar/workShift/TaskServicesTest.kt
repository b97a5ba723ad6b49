/*
 * Runs the headless task services against a React host from startHost and watches the events the
 * host emits to JavaScript. Each start hands JavaScript one task with its data and timeout, and a
 * wake lock is held while tasks run. The service stops itself once every task has ended, either
 * because JavaScript reported it finished through HeadlessJsTaskSupport or because its timeout
 * passed. A last test checks that NotificationTaskServiceProvider starts the notification service
 * when it is created.
 */
package com.pelvivio.calendar.workShift

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = startHost()
    private val events = host.events()

    /**
     * Builds and creates the service, delivers one start command with startId 1, and returns the
     * service instance.
     */
    private fun <T : Service> start(service: Class<T>, intent: Intent?) =
        Robolectric.buildService(service, intent).create().startCommand(0, 1).get()

    /** The last task handed to JavaScript: its name, and its id, data and timeout. */
    private fun lastTask() = events.last().first to (events.last().second as ReadableMap).toHashMap()

    /**
     * Ends a task as JavaScript does, by calling the native notifyTaskFinished with the task's id.
     */
    private fun finishInJavaScript(taskId: Any?) =
        callReactMethod(host.getNativeModule("HeadlessJsTaskSupport")!!, "notifyTaskFinished", taskId)

    @Test
    fun aTaskReachesJavaScriptAndItsEndStopsTheService() {
        // The shiftId extra becomes the task's data map.
        val service = start(TaskService::class.java, Intent(app, TaskService::class.java).putExtra("shiftId", "s1"))

        val (name, task) = lastTask()
        assertEquals("DataReceived", name)
        assertEquals(mapOf("shiftId" to "s1"), task["data"])
        // The timeout reaches JavaScript as a double, 5000 ms for this task.
        assertEquals(5000.0, task["timeout"])
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        assertFalse(shadowOf(service).isStoppedBySelf)

        finishInJavaScript(task["taskId"])
        assertTrue(shadowOf(service).isStoppedBySelf)
        // onDestroy is called by hand, since Robolectric does not destroy a service that stopped
        // itself; after it the wake lock is no longer held.
        service.onDestroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test
    fun aTaskEndsAtItsTimeoutAndTheServiceWaitsForAllItsTasks() {
        // A start without an intent still gives a task.
        val service = start(NextShiftTaskService::class.java, null)
        val first = lastTask().second["taskId"]
        // A second start, with startId 2, gives a second task while the first is still running.
        service.onStartCommand(null, 0, 2)
        assertEquals("UpdateNextShiftWidget", lastTask().first)

        finishInJavaScript(first)
        // With the second task still open, finishing the first does not stop the service.
        assertFalse(shadowOf(service).isStoppedBySelf)
        // Twenty seconds of main-looper time pass the second task's timeout, and that ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20_000))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aStartWithoutExtrasGivesNoTaskOrAnEmptyOne() {
        // An intent without extras gives TaskService no task, and the service stops itself at
        // once.
        val service = start(TaskService::class.java, Intent(app, TaskService::class.java))
        assertTrue(events.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)

        // NotificationTaskService without an intent still emits a task, with empty data and a
        // 60000 ms timeout.
        start(NotificationTaskService::class.java, null)
        val (name, task) = lastTask()
        assertEquals("HandleNotification", name)
        assertEquals(emptyMap<String, Any?>(), task["data"])
        assertEquals(60000.0, task["timeout"])
    }

    @Test
    fun theProviderStartsTheNotificationTaskAtProcessStartAndServesNoData() {
        // Setting up the provider runs its onCreate, which queues the service start; its query is
        // not supported and throws.
        val provider = Robolectric.setupContentProvider(NotificationTaskServiceProvider::class.java)
        assertEquals(NotificationTaskService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertThrows(UnsupportedOperationException::class.java) { provider.query(Uri.EMPTY, null, null, null, null) }
    }
}
