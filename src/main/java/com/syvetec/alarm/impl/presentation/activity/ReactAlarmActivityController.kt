package com.syvetec.alarm.impl.presentation.activity

import com.syvetec.alarm.impl.domain.ReactAlarm

/** Shows an alarm on the alarm screen and hands its button taps on. */
internal interface ReactAlarmActivityController {
    fun setOnSnoozeButtonClickListener(function: () -> Unit)

    fun setOnTurnOffButtonClickListener(function: () -> Unit)

    fun setReactAlarm(reactAlarm: ReactAlarm)
}
