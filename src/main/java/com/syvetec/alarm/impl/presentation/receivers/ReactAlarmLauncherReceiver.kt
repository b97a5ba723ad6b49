/*
 * Receives the broadcast that either starts or stops the alarm service and builds the pending
 * intents that deliver it. onReceive decides by what the intent carries. An intent holding a
 * ReactAlarm leads to a start, else one holding a StopOperation leads to a stop, and an intent
 * with neither does nothing. Start and stop both check ReactAlarmService.isRunning and share
 * startingReactAlarm on the SDK object: start sets it before launching the service, and stop
 * clears it before sending the stop intent.
 */
package com.syvetec.alarm.impl.presentation.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.syvetec.alarm.impl.di.AlarmSdkInternal
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.domain.StopOperation
import com.syvetec.alarm.impl.presentation.services.ReactAlarmService
import com.syvetec.alarm.impl.utils.asAlarmSdkInternal
import com.syvetec.alarm.impl.utils.reactAlarm
import com.syvetec.alarm.impl.utils.stopOperation
import com.syvetec.alarm.impl.utils.isSamsung
import com.syvetec.alarm.impl.utils.isScreenOnAndUnlocked
import com.syvetec.alarm.impl.utils.log.Logger
import com.syvetec.alarm.impl.utils.putReactAlarm
import com.syvetec.alarm.impl.utils.putStopOperation
import androidx.core.content.ContextCompat

internal class ReactAlarmLauncherReceiver : BroadcastReceiver() {

    /**
     * There are three outcomes, checked in order. If the service is already running, the start is
     * only logged. If notifications are off, a turn-off is requested without the service.
     * Otherwise the service is launched.
     */
    private fun startReactAlarm(context: Context, reactAlarm: ReactAlarm, alarmSdkInternal: AlarmSdkInternal) {
        val logger = alarmSdkInternal.logger

        logger.i("Alarm start command received", "reactAlarm = $reactAlarm")

        if (ReactAlarmService.isRunning()) {
            logger.e("Unable to restart the alarm service")
        } else if (!alarmSdkInternal.notificationManager.isNotificationsEnabled()) {
            logger.i("Notifications are turned off, don't start the alarm service")
            // Request to turn off the alarm without launching the service
            alarmSdkInternal.requestReactAlarm(StopOperation.createTurnOffOperation(reactAlarm))
        } else {
            // Set starting alarm
            context.asAlarmSdkInternal().startingReactAlarm = reactAlarm

            val intent = ReactAlarmService.newStartIntent(context, reactAlarm)

            // The Samsung check comes before the SDK check, so on Samsung with the screen on and
            // unlocked a plain startService is used on every Android version.
            if (isSamsung && context.isScreenOnAndUnlocked()) {
                // Samsung with the screen on and unlocked: start as a regular service
                context.startService(intent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * If the service is not running, nothing is cleared or sent and the stop is only logged.
     */
    private fun stopReactAlarm(context: Context, stopOperation: StopOperation, logger: Logger) {
        logger.i("Alarm stop command received", "stopOperation = $stopOperation")

        if (ReactAlarmService.isRunning()) {
            context.asAlarmSdkInternal().startingReactAlarm = null

            // The stop is delivered through startService, so the running service gets the
            // StopOperation as a new start command rather than being stopped from outside.
            context.startService(ReactAlarmService.newStopIntent(context, stopOperation))
        } else {
            logger.e("The alarm service has already been stopped")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val alarmSdkInternal = context.asAlarmSdkInternal()

        // If an intent carries both a ReactAlarm and a StopOperation, the ReactAlarm wins and the
        // stop is never read.
        val reactAlarm = intent.reactAlarm

        if (reactAlarm != null) {
            startReactAlarm(context, reactAlarm, alarmSdkInternal)
        } else {
            intent.stopOperation?.let { stopOperation ->
                stopReactAlarm(context, stopOperation, alarmSdkInternal.logger)
            }
        }
    }

    companion object {
        /**
         * PendingIntent matching compares the request code and the intent, but not its extras.
         * Code 2 keeps the start broadcast apart from the turn-off (0) and snooze (1) broadcasts
         * to the same receiver.
         */
        private const val START_REQUEST_CODE = 2

        const val TURN_OFF_REQUEST_CODE = 0
        const val SNOOZE_REQUEST_CODE = 1

        private fun newIntent(context: Context): Intent {
            return Intent(context, ReactAlarmLauncherReceiver::class.java)
        }

        fun getStartPendingIntent(context: Context, reactAlarm: ReactAlarm): PendingIntent {
            val intent = newIntent(context).putReactAlarm(reactAlarm)
            // FLAG_CANCEL_CURRENT cancels any earlier start PendingIntent with code 2 and makes a
            // new one with the new alarm's extras, so only the latest start stays valid.
            return PendingIntent.getBroadcast(
                context,
                START_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun getCancelPendingIntent(context: Context): PendingIntent? {
            val intent = newIntent(context)
            // This matches the start PendingIntent because extras are ignored in matching.
            // FLAG_NO_CREATE makes the call return null instead of creating one when no start is
            // pending.
            return PendingIntent.getBroadcast(
                context,
                START_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun newStopIntent(context: Context, stopOperation: StopOperation): Intent {
            return newIntent(context).putStopOperation(stopOperation)
        }

        fun getStopPendingIntent(context: Context, requestCode: Int, stopOperation: StopOperation): PendingIntent {
            val intent = newStopIntent(context, stopOperation)
            // Stops with different request codes can exist side by side. A second stop with the
            // same code cancels the first and replaces its extras.
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
