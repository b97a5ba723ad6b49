/*
 * Binds the base alarm manager to ReactAlarm by delegating both PendingIntent lookups to functions
 * given in the constructor, always passing the application context.
 */
package com.syvetec.alarm.impl.managers.alarm

import android.app.PendingIntent
import android.content.Context
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.utils.log.Logger

internal class ReactAlarmManager(
    context: Context,
    logger: Logger,
    private val getPendingIntentToStartAlarm: (Context, ReactAlarm) -> PendingIntent,
    private val getPendingIntentToCancelAlarm: (Context) -> PendingIntent?
) : BaseAlarmManager<ReactAlarm>(context, logger) {
    override fun getPendingIntentToStartAlarm(alarm: ReactAlarm): PendingIntent = getPendingIntentToStartAlarm(appContext, alarm)

    /**
     * The supplied function must eventually return null, because cancelAllAlarms keeps calling it
     * until it does.
     */
    override fun getPendingIntentToCancelAlarm(): PendingIntent? = getPendingIntentToCancelAlarm(appContext)
}
