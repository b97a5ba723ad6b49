/*
 * Configures a headless JavaScript task for each service start, with a 60-second timeout and the
 * default retry policy.
 */
package com.pelvivio.calendar.workShift

import taskconfig.TaskConfig
import taskconfig.TaskPolicy

import android.content.Intent

import com.facebook.react.bridge.Arguments

import host.HeadlessTaskService

/**
 * Servicio headless que pasa los extras del intent como data
 * al task JS "HandleNotification".
 */
class NotificationTaskService : HeadlessTaskService() {

    override fun getTaskConfig(intent: Intent?): TaskConfig {
        val bundle = intent?.extras
        // A null intent or missing extras gives an empty map, so the task always receives a data
        // object.
        val data = bundle?.let { Arguments.fromBundle(it) } ?: Arguments.createMap()
        return TaskConfig(
            "HandleNotification",
            data,
            60_000L,
            true,
            TaskPolicy.INSTANCE
        )
    }
}
