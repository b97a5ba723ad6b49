/*
 * Defines a headless service that runs the JavaScript task UpdateNextShiftWidget with an empty
 * data map and a 20-second timeout. It ignores the incoming intent.
 */
package com.pelvivio.calendar.workShift

import taskconfig.TaskConfig
import taskconfig.TaskPolicy

import android.content.Intent

import com.facebook.react.bridge.Arguments

import host.HeadlessTaskService

class NextShiftTaskService : HeadlessTaskService() {
    override fun getTaskConfig(intent: Intent?): TaskConfig {
        val data = Arguments.createMap()
        return TaskConfig(
            "UpdateNextShiftWidget",
            data,
            20_000L,
            true,
            TaskPolicy.INSTANCE
        )
    }
}
