/*
 * Handles a set-alarm request that arrives as a JSON string, applies it to the alarm manager and
 * returns the outcome as a JSON string. A null request cancels every alarm, and a request the
 * factory turns into a ReactAlarm is scheduled. One it cannot turn into a ReactAlarm yields ERROR
 * without touching the manager.
 */
package com.syvetec.alarm.impl.setters

import com.syvetec.alarm.api.AlarmSetter
import com.syvetec.alarm.impl.data.alarms.ReactAlarmFactory
import com.syvetec.alarm.impl.data.result.SetAlarmResultDto
import com.syvetec.alarm.impl.data.result.SetAlarmResultJsonStringFactory
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.managers.alarm.AlarmManager
import com.syvetec.alarm.impl.utils.log.Logger

internal class AlarmSetterImpl(
    private val logger: Logger,
    private val setAlarmResultJsonStringFactory: SetAlarmResultJsonStringFactory,
    private val alarmManager: AlarmManager<ReactAlarm>,
    private val reactAlarmFactory: ReactAlarmFactory,
) : AlarmSetter {

    override fun setAlarm(jsonString: String?): String? {
        logger.i("React caused the alarm to be set", "jsonString = $jsonString")
        val dto = if (jsonString == null) {
            // null означает отмену всех будильников
            alarmManager.cancelAllAlarms()
            SetAlarmResultDto(SetAlarmResultDto.Value.CANCEL)
        } else {
            // The let block always returns a non-null DTO, so the ERROR fallback applies only when
            // the factory returns null.
            reactAlarmFactory.createReactAlarm(jsonString)?.let {
                alarmManager.setAlarm(reactAlarm = it)
                SetAlarmResultDto(SetAlarmResultDto.Value.SUCCESS)
            } ?: SetAlarmResultDto(SetAlarmResultDto.Value.ERROR)
        }
        return setAlarmResultJsonStringFactory.createSetAlarmResultJsonString(dto)
    }
}
