/*
 * Sets or cancels the alarm from a JSON request and answers with the result as a JSON string.
 */
package com.syvetec.alarm.api

interface AlarmSetter {
    fun setAlarm(jsonString: String?): String?
}
