/*
 * Emits the onRequestAlarm event for a StopOperation. The operation's React alarm is copied field
 * by field into the serializable AlarmDto tree and paired with the operation type. The result is
 * encoded with the injected Json instance, and the base executor sends it to JavaScript. A null
 * operation, or one without a React alarm, yields no JSON.
 */
package com.syvetec.alarm.impl.bridge.js

import com.facebook.react.bridge.ReactApplicationContext
import com.syvetec.alarm.impl.data.alarms.AlarmDto
import com.syvetec.alarm.impl.domain.ReactObjectFactory
import com.syvetec.alarm.impl.domain.StopOperation
import com.syvetec.alarm.impl.utils.log.Logger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class RequestAlarmJsCodeExecutor constructor(
    reactContext: ReactApplicationContext,
    logger: Logger,
    reactObjectFactory: ReactObjectFactory,
    private val json: Json
) : BaseJsCodeExecutor<StopOperation>(reactContext, logger, reactObjectFactory) {
    private companion object {
        const val METHOD_NAME = "onRequestAlarm"
    }

    override val methodName: String = METHOD_NAME

    /**
     * Top-level payload: the alarm itself plus the type of stop operation that led to the request.
     */
    @Serializable
    data class RequestAlarmDto(
        val alarm: AlarmDto,
        val operationType: StopOperation.Type
    )

    /**
     * Returns null when reactAlarm is null. Otherwise every value is taken straight from the React
     * alarm, with no defaults or conversions, so a new alarm field reaches JavaScript only if it
     * is added both to AlarmDto and here.
     */
    private fun toRequestAlarmDto(operation: StopOperation): RequestAlarmDto? {
        return operation.reactAlarm?.let { actualReactAlarm ->
            val schedule = AlarmDto.Schedule(
                uuid = actualReactAlarm.schedule.uuid,
                name = actualReactAlarm.schedule.name
            )
            val shift = AlarmDto.Shift(
                uuid = actualReactAlarm.shift.uuid,
                name = actualReactAlarm.shift.name
            )
            // Settings groups the volume, vibration, ringtone, ring duration and snooze values,
            // and Actions maps volumeUp, volumeDown, screenOff and onPause one to one.
            val data = AlarmDto.Data(
                uuid = actualReactAlarm.uuid,
                name = actualReactAlarm.name,
                snoozeButtonText = actualReactAlarm.snoozeButtonText,
                turnOffButtonText = actualReactAlarm.turnOffButtonText,
                settings = AlarmDto.Data.Settings(
                    volume = actualReactAlarm.volume,
                    isVibrationEnabled = actualReactAlarm.isVibrationEnabled,
                    ringtonePath = actualReactAlarm.ringtonePath,
                    ringDurationMs = actualReactAlarm.ringDurationMs,
                    snoozeLimit = actualReactAlarm.snoozeLimit,
                    snooze = actualReactAlarm.snoozeMs,
                    actions = AlarmDto.Data.Settings.Actions(
                        volumeUp = actualReactAlarm.actions.volumeUp,
                        volumeDown = actualReactAlarm.actions.volumeDown,
                        screenOff = actualReactAlarm.actions.screenOff,
                        onPause = actualReactAlarm.actions.onPause
                    )
                )
            )

            val alarm = AlarmDto(
                triggerAt = actualReactAlarm.triggerAt,
                schedule = schedule,
                shift = shift,
                data = data
            )

            RequestAlarmDto(
                alarm = alarm,
                operationType = operation.type
            )
        }
    }

    /**
     * A null param also gives null. An encoding exception propagates to the base execute, which
     * logs it as an error instead of emitting.
     */
    override fun createParamJson(param: StopOperation?): String? {
        // No alarm attached to the operation means there is nothing to send
        return param?.let { toRequestAlarmDto(it) }?.let { requestAlarm ->
            return json.encodeToString(requestAlarm)
        }
    }
}
