package com.syvetec.alarm.impl.data.result

/** Writes a set-alarm result as JSON, or null when it cannot. */
interface SetAlarmResultJsonStringFactory {
    fun createSetAlarmResultJsonString(setAlarmResultDto: SetAlarmResultDto): String?
}
