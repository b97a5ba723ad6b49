/*
 * Stand-in for React Native's headless JS task context (the real one runs the task in the
 * JavaScript engine, native code that does not load on this JVM). Starting a task hands its name
 * to the JavaScript side as an event whose data holds the task id, the task's data and its
 * timeout; the JavaScript side ends it through the HeadlessJsTaskSupport module, or the timeout
 * does. Each end is told to the context's listeners.
 */
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

interface HeadlessJsTaskEventListener {
    fun onHeadlessJsTaskStart(taskId: Int)

    fun onHeadlessJsTaskFinish(taskId: Int)
}

class HeadlessJsTaskContext private constructor(private val reactContext: ReactContext) {
    private val listeners = CopyOnWriteArraySet<HeadlessJsTaskEventListener>()
    private val activeTasks = mutableSetOf<Int>()
    private val handler = Handler(Looper.getMainLooper())
    private var lastTaskId = 0

    fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
        listeners.add(listener)
    }

    fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
        listeners.remove(listener)
    }

    /** Hands the task to JavaScript and returns its id; a positive timeout ends it unless JavaScript does first. */
    fun startTask(taskKey: String, data: WritableMap, timeout: Long): Int {
        val taskId = synchronized(this) { (++lastTaskId).also { activeTasks += it } }
        listeners.forEach { it.onHeadlessJsTaskStart(taskId) }
        val task = Arguments.createMap().apply {
            putInt("taskId", taskId)
            putMap("data", data)
            putDouble("timeout", timeout.toDouble())
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(taskKey, task)
        if (timeout > 0) handler.postDelayed({ finishTask(taskId) }, timeout)
        return taskId
    }

    /** Ends a running task once; the listeners hear of it on the main thread. */
    fun finishTask(taskId: Int) {
        if (!synchronized(this) { activeTasks.remove(taskId) }) return
        handler.post { listeners.forEach { it.onHeadlessJsTaskFinish(taskId) } }
    }

    companion object {
        private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: ReactContext): HeadlessJsTaskContext =
            instances.getOrPut(context) { HeadlessJsTaskContext(context) }
    }
}

/** The core module that JavaScript calls when a headless task has ended. */
class HeadlessJsTaskSupportModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "HeadlessJsTaskSupport"

    @ReactMethod
    fun notifyTaskFinished(taskId: Int) {
        HeadlessJsTaskContext.getInstance(context).finishTask(taskId)
    }
}
