/*
 * Parcelable value that pairs an optional ReactAlarm with the stop action to take. The companion
 * factories always supply a non-null alarm and produce only TURN_OFF or SNOOZE. Type serializes to
 * the lowercase names given by SerialName.
 */
package com.syvetec.alarm.impl.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
data class StopOperation(val reactAlarm: ReactAlarm?, val type: Type) : Parcelable {
    companion object {
        fun createTurnOffOperation(reactAlarm: ReactAlarm): StopOperation {
            return StopOperation(reactAlarm, Type.TURN_OFF)
        }

        fun createSnoozeOperation(reactAlarm: ReactAlarm): StopOperation {
            return StopOperation(reactAlarm, Type.SNOOZE)
        }

        /**
         * A snoozeLimit of 0 or less gives turn-off, and 1 or more or ReactAlarm.SNOOZE_UNLIMITED
         * gives snooze. For example, a limit of 0 turns the alarm off and a limit of 2 snoozes it.
         */
        fun createTurnOffOrSnoozeOperation(reactAlarm: ReactAlarm): StopOperation =
            if (!ReactAlarm.canSnooze(reactAlarm.snoozeLimit)) {
                createTurnOffOperation(reactAlarm)
            } else {
                createSnoozeOperation(reactAlarm)
            }
    }

    @Serializable
    enum class Type {
        @SerialName(value = "turn_off")
        TURN_OFF,

        @SerialName(value = "snooze")
        SNOOZE,

        @SerialName(value = "none")
        NONE
    }
}
