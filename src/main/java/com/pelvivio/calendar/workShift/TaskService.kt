/*
 * Turns the extras of each start intent into the data for a DataReceived task with a 5,000 ms
 * timeout; an intent without extras yields no task.
 */
package com.pelvivio.calendar.workShift

import taskconfig.TaskConfig
import taskconfig.TaskPolicy

import android.content.Intent

import com.facebook.react.bridge.Arguments

import host.HeadlessTaskService

class TaskService : HeadlessTaskService() {
    override fun getTaskConfig(intent: Intent?): TaskConfig? {
        val extras = intent?.extras ?: return null
        val data = Arguments.fromBundle(extras)

        return TaskConfig("DataReceived", data, 5_000L, true, TaskPolicy.INSTANCE)
    }
}
