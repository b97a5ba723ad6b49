package com.syvetec.alarm.impl.data.alarms

import com.syvetec.alarm.impl.domain.ReactAlarm

/** Builds a ReactAlarm from its JSON or its DTO, or null when it cannot. */
internal interface ReactAlarmFactory {
    fun createReactAlarm(alarmJson: String): ReactAlarm?

    fun createReactAlarm(alarmDto: AlarmDto): ReactAlarm?
}
