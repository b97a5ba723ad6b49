/*
 * Asks the SDK to request the alarm again after a boot, including a locked boot, or after a change
 * to the clock, date or time zone. Every other action is ignored.
 */
package com.syvetec.alarm.impl.presentation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvetec.alarm.impl.utils.asAlarmSdkInternal

internal class RequestReactAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> context.asAlarmSdkInternal().run {
                logger.i("An event was received to re-query the alarm", "action = ${intent.action}")
                requestReactAlarm()
            }
        }
    }
}
