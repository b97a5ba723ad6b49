/*
 * Schedules one system alarm clock and leaves subclasses to supply the PendingIntents that start
 * and cancel alarms. setAlarm always cancels first and then registers the new alarm with
 * setAlarmClock, using the trigger time converted to epoch milliseconds. Cancelling loops over
 * whatever cancel intents the subclass hands back, and on API 34 and above it also calls
 * cancelAll. Every system call goes through invokeAlarmOperationSafely, which logs success or
 * failure instead of throwing.
 */
package com.syvetec.alarm.impl.managers.alarm

import android.app.AlarmManager as AndroidAlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import com.syvetec.alarm.impl.domain.Alarm
import com.syvetec.alarm.impl.utils.log.Logger
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

internal abstract class BaseAlarmManager<T : Alarm>(context: Context, private val logger: Logger) : AlarmManager<T> {
    /**
     * Only the application context is stored, so the context passed in is not retained.
     */
    val appContext: Context = context.applicationContext

    private val androidAlarmManager: AndroidAlarmManager = appContext.getSystemService(AndroidAlarmManager::class.java)

    abstract fun getPendingIntentToStartAlarm(alarm: T): PendingIntent

    // Returns null once there is no more alarm left to cancel
    abstract fun getPendingIntentToCancelAlarm(): PendingIntent?

    private fun doSetAlarm(alarm: T) {
        logger.i("Let's start setting a new alarm clock", "alarm = $alarm")

        val pendingIntentToStartAlarm = getPendingIntentToStartAlarm(alarm)

        val triggerAtMs = alarm.triggerAt.toCurrentTimeZoneMs()

        // AlarmClockInfo gets a null show intent, so no PendingIntent is attached for showing the
        // alarm's details.
        invokeAlarmOperationSafely(
            operation = {
                androidAlarmManager.setAlarmClock(
                    AndroidAlarmManager.AlarmClockInfo(triggerAtMs, null),
                    pendingIntentToStartAlarm
                )
            },
            successMessage = "The alarm has been set successfully",
            errorMessage = "The alarm clock is not set",
            triggerAtMs = triggerAtMs
        )
    }

    override fun cancelAllAlarms() {
        logger.i("We cancel all alarms if they still exist")

        // Ends only when the subclass returns null. Each returned intent is cancelled before the
        // next one is requested, so an implementation that keeps returning intents would never let
        // this loop finish.
        do {
            val pendingIntentToCancelAlarm = getPendingIntentToCancelAlarm()

            if (pendingIntentToCancelAlarm != null) {
                invokeAlarmOperationSafely(
                    operation = { androidAlarmManager.cancel(pendingIntentToCancelAlarm) },
                    successMessage = "The alarm was cancelled using the androidAlarmManager.cancel",
                    errorMessage = "Error when canceling an alarm using the androidAlarmManager.cancel"
                )

                // The PendingIntent itself is also cancelled, separately from removing it from the
                // system AlarmManager.
                invokeAlarmOperationSafely(
                    operation = { pendingIntentToCancelAlarm.cancel() },
                    successMessage = "The alarm was cancelled using the pendingIntent.cancel",
                    errorMessage = "Error when canceling an alarm using the pendingIntent.cancel"
                )
            }
        } while (pendingIntentToCancelAlarm != null)

        // AlarmManager.cancelAll exists only from API 34, so it runs as an extra step after the
        // loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            invokeAlarmOperationSafely(
                operation = { androidAlarmManager.cancelAll() },
                successMessage = "The alarm was cancelled using the androidAlarmManager.cancelAll",
                errorMessage = "Error when canceling an alarm using the androidAlarmManager.cancelAll"
            )
        }
    }

    override fun setAlarm(alarm: T) {
        // Cancelling first means the new alarm is the only one registered by this manager
        // afterwards.
        cancelAllAlarms()

        doSetAlarm(alarm)
    }

    // region Helper Methods
    private fun Instant.toCurrentTimeZoneMs(): Long {
        val timeZone = TimeZone.currentSystemDefault()
        // The local date-time is computed for the log line. The returned milliseconds come from
        // converting it back to an Instant in the same zone.
        val localDateTime = toLocalDateTime(timeZone)

        logger.i("The alarm will go off at this time: $localDateTime")

        return localDateTime.toInstant(timeZone).toEpochMilliseconds()
    }

    private fun invokeAlarmOperationSafely(
        operation: () -> Unit,
        successMessage: String,
        errorMessage: String,
        triggerAtMs: Long? = null
    ) {
        val apiVersion = Build.VERSION.SDK_INT
        // runCatching catches any throwable from the system call, so one failing step does not
        // stop the next cancel or set step. triggerAtMs is null for cancel operations and is
        // logged as "null".
        runCatching {
            operation()
        }.onSuccess {
            logger.i(
                successMessage,
                "triggerAtMs = $triggerAtMs",
                "API version = $apiVersion",
            )
        }.onFailure {
            logger.e(
                arrayOf(
                    errorMessage,
                    "triggerAtMs = $triggerAtMs",
                    "API version = $apiVersion",
                ),
                it,
            )
        }
    }
    // endregion
}
