/*
 * Starts a GetWidgetData task from the intent extras with a 20,000 ms timeout, and returns no task
 * when there are no extras.
 */
package com.pelvivio.calendar.workShift

import widgets.WidgetExecutor
import widgetupdate.WidgetUpdateTask

import taskconfig.TaskConfig
import taskconfig.TaskPolicy

import android.content.Intent

import com.facebook.react.bridge.Arguments

import host.HeadlessTaskService

class WidgetTaskService : HeadlessTaskService() {
    override fun getTaskConfig(intent: Intent?): TaskConfig? {
        val data = intent?.extras?.let { extras -> Arguments.fromBundle(extras) }
            ?: return null

        return TaskConfig("GetWidgetData", data, 20_000L, true, TaskPolicy.INSTANCE)
    }

    override fun onTaskFinished(taskId: Int) {
        super.onTaskFinished(taskId)

        // This runs after the base class has handled the finished task, so each finished task
        // triggers one widget update.
        WidgetExecutor.execute(WidgetUpdateTask(applicationContext))
    }
}
