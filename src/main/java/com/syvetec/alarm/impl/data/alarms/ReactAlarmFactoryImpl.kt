/*
 * Builds ReactAlarm domain objects either from an alarm JSON string or from an already decoded
 * AlarmDto, returning null instead of throwing. The string path decodes with the injected Json,
 * logs any decode failure, then hands the DTO to the DTO path. The DTO path maps fields through
 * private extensions and refuses DTOs whose data has no settings.
 */
package com.syvetec.alarm.impl.data.alarms

import com.syvetec.alarm.impl.domain.Nameable
import com.syvetec.alarm.impl.domain.ReactAlarm
import com.syvetec.alarm.impl.utils.log.Logger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class ReactAlarmFactoryImpl(
    private val json: Json,
    private val logger: Logger
) : ReactAlarmFactory {

    override fun createReactAlarm(alarmJson: String): ReactAlarm? {
        logger.i("Create a ReactAlarm from JSON String", "alarmJson = $alarmJson")
        // runCatching captures decode exceptions, so malformed JSON becomes a logged error and a
        // null result rather than a thrown error.
        val result = runCatching { json.decodeFromString<AlarmDto>(alarmJson) }
        result.exceptionOrNull()?.let { throwable ->
            logger.e(arrayOf("Failed to create AlarmDto", "alarmJson = $alarmJson"), throwable)
        }
        // The success message is logged even when decoding or mapping produced null, in which case
        // it reads "reactAlarm = null".
        return result.getOrNull()
            ?.let { alarmDto -> createReactAlarm(alarmDto) }
            .also { alarm -> logger.i("AlarmReact has been successfully created", "reactAlarm = $alarm") }
    }

    override fun createReactAlarm(alarmDto: AlarmDto): ReactAlarm? {
        logger.i("Create a ReactAlarm from AlarmDto", "alarmDto = $alarmDto")
        return alarmDto.toReactAlarm()
    }

    private fun AlarmDto.toReactAlarm(): ReactAlarm? {
        // Volume, vibration, ringtone, duration, snooze and actions all come from settings, so no
        // ReactAlarm can be built without it; the check also lets the code below read
        // data.settings without null handling.
        if (data.settings == null) {
            logger.e(arrayOf("Unable to convert AlarmDto to ReactAlarm", "Alarm settings is null"))
            return null
        }
        return ReactAlarm(
            triggerAt = triggerAt,
            schedule = schedule.toNameable(),
            shift = shift.toNameable(),
            uuid = data.uuid,
            name = data.name,
            volume = data.settings.volume,
            isVibrationEnabled = data.settings.isVibrationEnabled,
            ringtonePath = data.settings.ringtonePath,
            ringDurationMs = data.settings.ringDurationMs,
            // Unlimited when no snooze limit is set
            snoozeLimit = data.settings.snoozeLimit ?: ReactAlarm.SNOOZE_UNLIMITED,
            snoozeMs = data.settings.snooze,
            snoozeButtonText = data.snoozeButtonText,
            turnOffButtonText = data.turnOffButtonText,
            actions = ReactAlarm.Actions(
                volumeUp = data.settings.actions.volumeUp,
                volumeDown = data.settings.actions.volumeDown,
                screenOff = data.settings.actions.screenOff,
                onPause = data.settings.actions.onPause
            )
        )
    }

    /**
     * Schedule and shift both map uuid to id and keep their name unchanged.
     */
    private fun AlarmDto.Schedule.toNameable(): Nameable {
        return Nameable(uuid = this.uuid, name = this.name)
    }

    private fun AlarmDto.Shift.toNameable(): Nameable {
        return Nameable(uuid = this.uuid, name = this.name)
    }

}
