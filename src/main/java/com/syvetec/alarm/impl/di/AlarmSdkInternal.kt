/*
 * Internal contract of the SDK. It extends the public AlarmSdk with the shared dependencies,
 * managers and logger, so SDK code can reach them through one object. It also adds a mutable
 * starting-alarm slot and a request to obtain and schedule a new alarm.
 */
package com.syvetec.alarm.impl.di

import com.syvetec.alarm.api.AlarmSdk
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.domain.StopOperation
import com.syvetec.alarm.impl.managers.alarm.AlarmManager
import com.syvetec.alarm.impl.managers.notification.NotificationManager
import com.syvetec.alarm.impl.managers.vibration.VibrationManager
import com.syvetec.alarm.impl.managers.wakelock.WakeLockManager
import com.syvetec.alarm.impl.presentation.activity.ActionsManager
import com.syvetec.alarm.impl.utils.log.Logger

internal interface AlarmSdkInternal : AlarmSdk {

    val dependencies: AlarmSdk.Dependencies

    val reactAlarmManager: AlarmManager<ReactAlarm>

    val notificationManager: NotificationManager

    val wakeLockManager: WakeLockManager

    val vibrationManager: VibrationManager

    val logger: Logger

    val actionsManager: ActionsManager

    /**
     * A mutable slot. AlarmSdkComponent stores it as a plain var without synchronization and never
     * assigns it itself.
     */
    var startingReactAlarm: ReactAlarm?

    fun requestReactAlarm(
        operation: StopOperation? = null
    )
}
