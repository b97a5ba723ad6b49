/*
 * A service that runs one headless JavaScript task for each start that gives a task: it starts the
 * app's React host, hands the task to it, and stays alive, holding a partial wake lock, until every
 * task it started has ended. Then it stops itself; so does a start that gives no task while none runs.
 */
package host

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.ReactApplication
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import taskconfig.TaskConfig

abstract class HeadlessTaskService : Service(), HeadlessJsTaskEventListener {
    private var taskContext: HeadlessJsTaskContext? = null
    private val runningTasks = mutableSetOf<Int>()
    private var wakeLock: PowerManager.WakeLock? = null

    /** The task for this start, or null when the start gives none. */
    protected abstract fun getTaskConfig(intent: Intent?): TaskConfig?

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = getTaskConfig(intent)
        if (config == null) {
            stopIfIdle()
            return START_NOT_STICKY
        }
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.canonicalName)
                .apply {
                    setReferenceCounted(false)
                    acquire()
                }
        }
        val reactHost = (application as ReactApplication).reactHost!!
        reactHost.start()
        val context = HeadlessJsTaskContext.getInstance(reactHost.currentReactContext!!)
        if (taskContext == null) context.addTaskEventListener(this)
        taskContext = context
        runningTasks += context.startTask(config.taskKey, config.data, config.timeout)
        return START_REDELIVER_INTENT
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {}

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        if (runningTasks.remove(taskId)) onTaskFinished(taskId)
    }

    /** Runs on the main thread after a task has ended, by JavaScript or by its timeout. */
    open fun onTaskFinished(taskId: Int) {
        stopIfIdle()
    }

    private fun stopIfIdle() {
        if (runningTasks.isEmpty()) stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        taskContext?.removeTaskEventListener(this)
        wakeLock?.release()
    }
}
