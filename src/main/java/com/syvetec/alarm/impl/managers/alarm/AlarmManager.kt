package com.syvetec.alarm.impl.managers.alarm

import com.syvetec.alarm.impl.domain.Alarm

/** Schedules one alarm clock at a time in the system. */
internal interface AlarmManager<T : Alarm> {
    fun setAlarm(reactAlarm: T)

    fun cancelAllAlarms()
}
