/*
 * Serializable result of setting an alarm, whose value is written in JSON as success, cancel or
 * error.
 */
package com.syvetec.alarm.impl.data.result

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetAlarmResultDto(val value: Value) {

    @Serializable
    enum class Value {
        @SerialName("success")
        SUCCESS,

        @SerialName("cancel")
        CANCEL,

        @SerialName("error")
        ERROR
    }

}
