/*
 * Models one alarm as it is serialized: when it fires, which schedule and shift it belongs to, and
 * its own data and settings. @SerialName maps the external keys (for example "alarmDateTime" and
 * "alarm") onto the Kotlin property names.
 */
package com.syvetec.alarm.impl.data.alarms

import com.syvetec.alarm.impl.domain.StopOperation
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AlarmDto(
    @SerialName("alarmDateTime")
    val triggerAt: Instant,
    val schedule: Schedule,
    val shift: Shift,
    @SerialName("alarm") val data: Data
) {
    /**
     * The name, both button texts and settings may be null.
     */
    @Serializable
    internal data class Data(
        @SerialName("id") val uuid: String,
        val name: String?,
        val snoozeButtonText: String?,
        val turnOffButtonText: String?,
        val settings: Settings?
    ) {
        /**
         * If input has no "actions" key, actions is built from the Actions() defaults.
         */
        @Serializable
        internal data class Settings(
            val volume: Float,
            @SerialName("vibration") val isVibrationEnabled: Boolean,
            @SerialName("ringtone") val ringtonePath: String?,
            @SerialName("ringDuration") val ringDurationMs: Long,
            val snoozeLimit: Int?,
            val snooze: Long,
            val actions: Actions = Actions()
        ) {
            /**
             * Any absent key takes its default: volume up, volume down and screen off map to
             * TURN_OFF, and pause maps to SNOOZE.
             */
            @Serializable
            internal data class Actions(
                @SerialName("volume_up") val volumeUp: StopOperation.Type = StopOperation.Type.TURN_OFF,
                @SerialName("volume_down") val volumeDown: StopOperation.Type = StopOperation.Type.TURN_OFF,
                @SerialName("screen_off") val screenOff: StopOperation.Type = StopOperation.Type.TURN_OFF,
                @SerialName("on_pause") val onPause: StopOperation.Type = StopOperation.Type.SNOOZE
            )
        }
    }

    /**
     * Schedule and Shift have the same shape and both read "id" and "title".
     */
    @Serializable
    internal data class Schedule(@SerialName("id") val uuid: String, @SerialName("title") val name: String)

    @Serializable
    internal data class Shift(@SerialName("id") val uuid: String, @SerialName("title") val name: String)
}
